// OdxJDBCIR config example: builds a config with a server and a rule of two conditions,
// prints its XML and reads it back.
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;

import belretix.xml.OdxJDBCIR.ConfigType;
import belretix.xml.OdxJDBCIR.ObjectFactory;
import belretix.xml.OdxJDBCIR.RulesType;

/**
 * Each add below goes into a live list inside the factory-made objects, so the config is filled in
 * place. The output should report 1 server and 2 conditions.
 */
public class ConfigExample
{
  public static void main(String[] args) throws Exception
  {
    ObjectFactory factory = new ObjectFactory();
    ConfigType config = factory.createConfigType();
    config.setServers(factory.createServersType());
    config.getServers().getServer().add(factory.createServersTypeServer());
    config.setRules(factory.createRulesType());
    RulesType.Rule rule = factory.createRulesTypeRule();
    rule.setConditions(factory.createConditionsType());
    rule.getConditions().getCondition().add(factory.createConditionsTypeCondition());
    rule.getConditions().getCondition().add(factory.createConditionsTypeCondition());
    config.getRules().getRule().add(rule);

    // The context is built from ObjectFactory, so it knows every type the factory can create,
    // including the config root element.
    JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
    Marshaller marshaller = context.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
    StringWriter xml = new StringWriter();
    // ConfigType carries only @XmlType and no root annotation, so createConfig wraps it in a
    // JAXBElement before it is marshalled.
    marshaller.marshal(factory.createConfig(config), xml);
    System.out.println(xml);

    // unmarshal returns Object. The root was written as a JAXBElement holding a ConfigType, so it
    // is cast back to that, and the annotation covers the unchecked generic cast.
    @SuppressWarnings("unchecked")
    JAXBElement<ConfigType> read = (JAXBElement<ConfigType>)context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
    // The element counts come from the reread objects, not the originals, so the printout confirms
    // the XML round trip.
    System.out.println("Read back: " + read.getValue().getServers().getServer().size() + " server, "
                       + read.getValue().getRules().getRule().get(0).getConditions().getCondition().size() + " conditions");
  }
}
