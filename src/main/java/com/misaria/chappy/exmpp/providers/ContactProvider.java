/*
 * Turns a contacts IQ into a ContactIQ holding a list of User objects. Each contact element starts
 * a new User, and its id, mobile, jid and registered children fill that User's fields. The
 * previous User is kept only if it got an id. Parsing ends at the query end tag, and then the last
 * User is kept or dropped by the same rule.
 */
package com.misaria.chappy.exmpp.providers;

import android.util.Log;

import com.misaria.chappy.exmpp.iq.ContactIQ;
import com.misaria.chappy.exmpp.myNS;
import com.misaria.chappy.model.User;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactProvider extends IQProvider<ContactIQ> {

  private static final String TAG = "ContactProvider";
  final String Namespace = myNS.CONTACTS.NS;
  final String Element = "contact";
  final String id = "id", jid = "jid", mobile = "mobile", registered = "registered";

  public ContactProvider() {

  }

  @Override
  public ContactIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
    Log.d(TAG, "parsing namespace:" + parser.getNamespace());
    boolean done = false;
    ContactIQ contactIQ = new ContactIQ("contact", Namespace);

    User contact = new User();
    List<User> contacts = new LinkedList<User>();

    while (!done) {
      int eventType = parser.next();
      switch (eventType) {
        case XmlPullParser.START_TAG:
          String name = parser.getName();
          // A contact start tag saves the User being built before replacing it, so fields read
          // before the first contact tag still count if they include an id.
          if (Element.equals(name)) {
            if (contact != null && contact.id != null) {
              contacts.add(contact);
            }
            contact = new User();
          }
          if (id.equals(name)) {
            String value = parser.nextText();
            contact.id = value;
          } else if (mobile.equals(name)) {
            String value = parser.nextText();
            contact.mobile = value;
          } else if (jid.equals(name)) {
            String value = parser.nextText();
            contact.jabber_id = value;
          } else if (registered.equals(name)) {
            String value = parser.nextText();
            // parseBoolean gives true only for "true" in any letter case; other text, such as "1",
            // gives false.
            contact.is_registered = Boolean.parseBoolean(value);
          }
          break;
        case XmlPullParser.END_TAG:
          if (parser.getName().equals("query")) {
            done = true;
          }
          break;
      }
    }
    if (contact != null && contact.id != null) {
      contacts.add(contact);
    }
    // With no kept contacts setUsers is not called; two contacts where only the first has an id
    // yield a one-element list.
    if (contacts.size() > 0) {
      contactIQ.setUsers(contacts);
    }
    return contactIQ;
  }
}
