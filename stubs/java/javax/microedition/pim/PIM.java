/*
 * Stand-in for the device's JSR-75 PIM (javax.microedition.pim), which MicroEmulator does not
 * provide. Only what the client calls: PIM.getInstance().openPIMList(CONTACT_LIST, READ_ONLY)
 * and the list's items, close. The contacts are read from contacts.txt in the folder given by the
 * system property standin.data (default stubs/data): one contact a line, "name,number", '#'
 * starts a comment line. A line without a number is a contact with no phone field.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {
    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new FilePIM();
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    /** The device's address book, read from the contacts file on every open. */
    private static final class FilePIM extends PIM {
        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            // 1 is CONTACT_LIST; 1 is READ_ONLY, the only mode the stand-in offers.
            if (pimListType != 1 || mode != 1) {
                throw new PIMException("only the contact list can be opened, read-only");
            }
            File file = new File(System.getProperty("standin.data", "stubs/data"), "contacts.txt");
            Vector contacts = new Vector();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    int comma = line.indexOf(',');
                    String name = comma < 0 ? line : line.substring(0, comma).trim();
                    String tel = comma < 0 ? "" : line.substring(comma + 1).trim();
                    contacts.addElement(new FileContact(name, tel));
                }
            } catch (IOException e) {
                throw new PIMException("cannot read " + file + ": " + e.getMessage());
            }
            return new FileContactList(contacts);
        }
    }

    private static final class FileContactList implements ContactList {
        private final Vector contacts;

        FileContactList(Vector contacts) {
            this.contacts = contacts;
        }

        public Enumeration items() {
            return contacts.elements();
        }

        public void close() {
        }
    }

    private static final class FileContact implements Contact {
        private final String name;
        private final String tel;

        FileContact(String name, String tel) {
            this.name = name;
            this.tel = tel;
        }

        /** 105 is FORMATTED_NAME, 115 is TEL; each contact holds at most one value of each. */
        public String getString(int field, int index) {
            String value = field == 105 ? name : field == 115 ? tel : "";
            if (index != 0 || value.length() == 0) {
                throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
            }
            return value;
        }
    }
}
