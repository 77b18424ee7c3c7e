/**
 * Binds all these types to the OdxJDBCIR namespace with qualified element names.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "OdxJDBCIR", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package belretix.xml.OdxJDBCIR;
