/*
 * IQ that holds a list of User objects in memory and always has type set. Its XML child is left
 * empty, so the users are not written when the packet is sent.
 */
package com.misaria.chappy.exmpp.iq;

import com.misaria.chappy.model.User;

import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ContactIQ extends IQ   {

    /**
     * Starts empty, so getUsers returns a list unless setUsers was given null.
     */
    private List<User> users = new LinkedList<>();
    public ContactIQ(String childElementName) {
        super(childElementName);
        // Each constructor forces type set, including the copy constructor, whatever type the
        // source IQ had.
        setType(Type.set);
    }

    public ContactIQ(String childElementName, String childElementNamespace) {
        super(childElementName, childElementNamespace);
        setType(Type.set);
    }

    public ContactIQ(IQ iq) {
        super(iq);
        setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Smack has opened this IQ's own element and closes it after this.
        xml.rightAngleBracket();

        return xml;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
