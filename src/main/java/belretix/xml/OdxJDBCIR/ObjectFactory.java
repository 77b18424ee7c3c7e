package belretix.xml.OdxJDBCIR;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the belretix.xml.OdxJDBCIR package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Config_QNAME = new QName("OdxJDBCIR", "config");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: belretix.xml.OdxJDBCIR
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link RulesType.Rule }
     * 
     */
    public RulesType.Rule createRulesTypeRule() {
        // Rule is a static nested class of RulesType, so it is created without an enclosing
        // RulesType instance and must be added to a RulesType list by the caller.
        return new RulesType.Rule();
    }

    /**
     * Create an instance of {@link ConditionsType }
     * 
     */
    public ConditionsType createConditionsType() {
        return new ConditionsType();
    }

    /**
     * Create an instance of {@link ConditionsType.Condition }
     * 
     */
    public ConditionsType.Condition createConditionsTypeCondition() {
        // Condition is nested the same way; a new instance is not attached to any ConditionsType.
        return new ConditionsType.Condition();
    }

    /**
     * Create an instance of {@link ServersType.Server }
     * 
     */
    public ServersType.Server createServersTypeServer() {
        return new ServersType.Server();
    }

    /**
     * Create an instance of {@link ServersType }
     * 
     */
    public ServersType createServersType() {
        return new ServersType();
    }

    /**
     * Create an instance of {@link ConnectionPoolingType }
     * 
     */
    public ConnectionPoolingType createConnectionPoolingType() {
        return new ConnectionPoolingType();
    }

    /**
     * Create an instance of {@link ConfigType }
     * 
     */
    public ConfigType createConfigType() {
        return new ConfigType();
    }

    /**
     * Create an instance of {@link RulesType }
     * 
     */
    public RulesType createRulesType() {
        return new RulesType();
    }

    /**
     * Create an instance of {@link GlobalType }
     * 
     */
    public GlobalType createGlobalType() {
        return new GlobalType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConfigType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "OdxJDBCIR", name = "config")
    public JAXBElement<ConfigType> createConfig(ConfigType value) {
        // A null scope marks this as a global element declaration rather than one local to an
        // enclosing type; the value may be null, giving an empty config element.
        return new JAXBElement<ConfigType>(_Config_QNAME, ConfigType.class, null, value);
    }

}
