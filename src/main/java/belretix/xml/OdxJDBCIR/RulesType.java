package belretix.xml.OdxJDBCIR;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;


/**
 * <p>Java class for rulesType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rulesType", propOrder = {
    "rule"
})
public class RulesType {

    // Null until getRule() or unmarshalling fills it; an empty list marshals no rule elements.
    protected List<RulesType.Rule> rule;

    /**
     * Gets the value of the rule property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     */
    public List<RulesType.Rule> getRule() {
        // Created on first call, so adding to the returned list is the only way to add rules.
        if (rule == null) {
            rule = new ArrayList<RulesType.Rule>();
        }
        return this.rule;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "conditions"
    })
    public static class Rule {

        // Null unless set or read, so a rule can be marshalled without a conditions element.
        protected ConditionsType conditions;

        /**
         * Gets the value of the conditions property.
         * 
         */
        public ConditionsType getConditions() {
            // May return null; getCondition() must not be called on it before setConditions.
            return conditions;
        }

        /**
         * Sets the value of the conditions property.
         * 
         */
        public void setConditions(ConditionsType value) {
            this.conditions = value;
        }

    }

}
