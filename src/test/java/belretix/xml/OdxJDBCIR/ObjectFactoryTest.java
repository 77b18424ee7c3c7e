/*
 * Builds a config tree through the JAXB object factory, marshals it, and checks the exact element
 * nesting in the OdxJDBCIR namespace. It then unmarshals that same XML and checks that the root
 * namespace and the server and condition counts come back unchanged.
 */
package belretix.xml.OdxJDBCIR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;

import org.junit.jupiter.api.Test;

class ObjectFactoryTest
{
  @Test
  void configRoundTrip() throws Exception
  {
    ObjectFactory factory = new ObjectFactory();
    ConfigType config = factory.createConfigType();
    config.setGlobal(factory.createGlobalType());
    config.setServers(factory.createServersType());
    // getServer() returns the config's own list, so adding to it is how the server enters the
    // tree.
    config.getServers().getServer().add(factory.createServersTypeServer());
    config.setConnectionPooling(factory.createConnectionPoolingType());
    config.setRules(factory.createRulesType());
    RulesType.Rule rule = factory.createRulesTypeRule();
    rule.setConditions(factory.createConditionsType());
    rule.getConditions().getCondition().add(factory.createConditionsTypeCondition());
    // Two conditions let the read-back count of 2 show that repeated elements keep their number.
    rule.getConditions().getCondition().add(factory.createConditionsTypeCondition());
    config.getRules().getRule().add(rule);

    JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
    StringWriter xml = new StringWriter();
    // createConfig wraps the ConfigType in a JAXBElement that supplies the root element name
    // config.
    context.createMarshaller().marshal(factory.createConfig(config), xml);
    // Uses contains because the marshalled string also begins with an XML declaration.
    assertTrue(xml.toString().contains("<config xmlns=\"OdxJDBCIR\"><global/><servers><server/></servers><connectionPooling/>"
      + "<rules><rule><conditions><condition/><condition/></conditions></rule></rules></config>"), xml.toString());

    // The unmarshaller returns Object, so the generic cast is unchecked.
    @SuppressWarnings("unchecked")
    JAXBElement<ConfigType> read = (JAXBElement<ConfigType>)context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
    assertEquals("OdxJDBCIR", read.getName().getNamespaceURI());
    assertEquals(1, read.getValue().getServers().getServer().size());
    assertEquals(2, read.getValue().getRules().getRule().get(0).getConditions().getCondition().size());
  }
}
