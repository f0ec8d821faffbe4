/*
 * Holds the IQ descriptors the app uses, each pairing a namespace with a child element name and an
 * IQ type. Handler constructors read these three fields to decide which incoming requests they
 * receive. Every descriptor uses type set except UPLOAD_SLOT_REQUEST, which uses get. Several
 * share an element name such as company or product, so the namespace is what tells them apart.
 */
package com.misaria.chappy.exmpp;

import org.jivesoftware.smack.packet.IQ;

public class myNS {
    public static final NS ADD_CONTACT = new NS("jabber:iq:addContact","contact", IQ.Type.set);
    public static final NS CONTACTS = new NS("jabber:iq:contacts","contact",IQ.Type.set);
    public static final NS PUSH_TOKEN = new NS("jabber:iq:pushtoken","pushtoken",IQ.Type.set);
    public static final NS COMPANYS = new NS("jabber:iq:companys","company",IQ.Type.set);
    public static final NS NEW_COMPANY = new NS("jabber:iq:newcompany","company",IQ.Type.set);
    public static final NS GET_COMPANY_DETAILS = new NS("jabber:iq:getcompanydetails","company",IQ.Type.set);
    public static final NS USER_COMPANY_PRODUCT_ADD = new NS("jabber:iq:user:companyproductadd","product",IQ.Type.set);
    public static final NS USER_COMPANY_PRODUCT_GET = new NS("jabber:iq:user:companyproductget","product",IQ.Type.set);
    public static final NS SERVER_COMPANY_PRODUCT_DETAILS = new NS("jabber:iq:server:companyproductdetails","product",IQ.Type.set);
    public static final NS USER_COMPANY_EMPLOYEE_ADD = new NS("jabber:iq:user:companyemployeeadd","employee",IQ.Type.set);
    public static final NS USER_COMPANY_CLIENT_ADD = new NS("jabber:iq:user:companyclientadd","client",IQ.Type.set);
    public static final NS USER_COMPANY_PRODUCT_STOCK_CHANGE = new NS("jabber:iq:user:companyproductstockchange","product",IQ.Type.set);
    public static final NS UPLOAD_SLOT_REQUEST = new NS("urn:xmpp:http:upload","request",IQ.Type.get);

    public static final NS ACTION_DATA = new NS("jabber:iq:actiondata","action",IQ.Type.set);

    /**
     * The fields are public and the descriptors are shared statics, so changing one alters every
     * handler built from it later.
     */
    public static class NS {
        public String NS;
        public String ElementName;
        /**
         * The constructor always overwrites this default with its argument.
         */
        public IQ.Type QueryType =IQ.Type.set;

        /**
         * Takes the namespace first and the element name second, the reverse of the handler
         * constructors' order.
         */
        public NS(String NS, String element_name, IQ.Type QueryType) {
            this.NS =NS;
            this.ElementName = element_name;
            this.QueryType = QueryType;
        }
    }
}
