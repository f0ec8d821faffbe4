/*
 * Builds an outgoing IQ whose child is a query element in the given namespace. Three optional
 * groups are written inside it in a fixed order: each attributes entry as a simple element, each
 * non-empty map in dataList as one element named dataKey, and each dValueList string as an element
 * named dKey. The instructions value is kept and returned by its getter but is never written to
 * the XML.
 */
package com.misaria.chappy.exmpp;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.iqprivate.packet.DefaultPrivateData;

public class MyXmppIqPacket extends IQ {

    /**
     * Passed to super by every constructor, so it names the child element of each packet.
     */
    public static String ELEMENT ="query";
    private String instructions = null;
    private Map<String, String> attributes = null;

    /**
     * dataKey and dataList must both be set, with a non-empty list, or that block is skipped.
     */
    public String dataKey = null;

    public List<Map<String,String>> dataList = null;

    /**
     * Same rule for dKey and dValueList.
     */
    public String dKey= null;

    public List<String> dValueList = null;

    public MyXmppIqPacket(String xmlns) {
        this(xmlns, null);
    }

    public MyXmppIqPacket(String xmlns, Map<String, String> attributes) {
        this(xmlns, null, attributes);
    }

    public MyXmppIqPacket(String xmlns, String instruction, Map<String, String> attribute) {
        super(ELEMENT, xmlns);
        this.instructions = instruction;
        this.attributes = attribute;
    }

    public String getInstructions() {
        return instructions;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag so child elements can follow; Smack writes the closing tag.
        xml.rightAngleBracket();

        if(attributes != null && attributes.size() > 0) {
            // Element order follows the map's own key iteration order.
            for(String name: attributes.keySet()) {
                String value = attributes.get(name);
                xml.element(name, value);
            }
        }


        if(dataKey != null && dataList != null && dataList.size()  > 0)
        {
            int l = dataList.size();

            for(int i=0;i<l;++i) {

                Map<String, String>  value = dataList.get(i);

                // Null or empty maps in the list produce nothing.
                if(value != null && value.size() > 0) {

                    // Each map's entries become child values of one element named dataKey in this
                    // packet's namespace; with dataKey "item" and {a=1}, an item element holding a
                    // child a with text 1 is appended.
                    DefaultPrivateData element = new DefaultPrivateData(dataKey, getChildElementNamespace());
                    for(String value_name: value.keySet()) {
                        element.setValue(value_name, value.get(value_name));
                    }

                    xml.optAppend(element.toXML());
                }
            }

        }


        if(dKey != null && dValueList != null && dValueList.size() > 0)
        {
            int l = dValueList.size();

            for(int i=0;i<l;++i) {
                // With dKey "id" and list [x, y], this writes two id elements with texts x and y.
                xml.element(dKey, dValueList.get(i));

            }


        }


        return xml;    }

}
