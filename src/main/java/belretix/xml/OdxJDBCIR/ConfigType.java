package belretix.xml.OdxJDBCIR;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for configType complex type: the content of the config element.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "configType", propOrder = {
    "global",
    "servers",
    "connectionPooling",
    "rules"
})
public class ConfigType {

    // propOrder fixes the element order: global, servers, connectionPooling, rules.
    protected GlobalType global;
    // Any of these fields may be null; a null one is left out of the XML and read back as null.
    protected ServersType servers;
    protected ConnectionPoolingType connectionPooling;
    protected RulesType rules;

    /**
     * Gets the value of the global property.
     * 
     */
    public GlobalType getGlobal() {
        return global;
    }

    /**
     * Sets the value of the global property.
     * 
     */
    public void setGlobal(GlobalType value) {
        this.global = value;
    }

    /**
     * Gets the value of the servers property.
     * 
     */
    public ServersType getServers() {
        // Returns null until setServers runs or a servers element is read, unlike the list
        // getters.
        return servers;
    }

    /**
     * Sets the value of the servers property.
     * 
     */
    public void setServers(ServersType value) {
        this.servers = value;
    }

    /**
     * Gets the value of the connectionPooling property.
     * 
     */
    public ConnectionPoolingType getConnectionPooling() {
        return connectionPooling;
    }

    /**
     * Sets the value of the connectionPooling property.
     * 
     */
    public void setConnectionPooling(ConnectionPoolingType value) {
        this.connectionPooling = value;
    }

    /**
     * Gets the value of the rules property.
     * 
     */
    public RulesType getRules() {
        // Returns null until setRules runs or a rules element is read; check before calling
        // getRule().
        return rules;
    }

    /**
     * Sets the value of the rules property.
     * 
     */
    public void setRules(RulesType value) {
        this.rules = value;
    }

}
