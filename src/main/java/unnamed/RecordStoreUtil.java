/*
 * Wraps MIDP RecordStore calls for reading, appending, updating, creating, deleting and probing
 * stores of ByteEncodable records. Each record object keeps its record ID through setMode and
 * getMode: loadRecords and addRecord set it, and saveRecord uses it to overwrite the same record,
 * or appends when it is not valid. Checked RMS and reflection exceptions become RuntimeExceptions
 * with fixed messages, so callers handle failures unchecked. storeExists is the only method that
 * reports failure as a value instead.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreUtil
{

    public RecordStoreUtil()
    {
    }

    /**
     * Reads every record of an existing store into a Vector, in enumeration order, which RMS does
     * not guarantee; an empty store gives an empty Vector.
     */
    public static Vector loadRecords(String recordStoreName, Class clazz)
    {
        RecordStore recordStore = null;
        RecordEnumeration enumerator = null;
        Vector mainContainer = new Vector();
        Vector singleItem = null;
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            enumerator = recordStore.enumerateRecords(null, null, false);
            while(enumerator.hasNextElement()) 
            {
                // clazz needs a public no-argument constructor and must implement ByteEncodable;
                // the cast failure is unchecked and is not translated.
                ByteEncodable data = (ByteEncodable)clazz.newInstance();
                // The ID is stored first and then read back through getMode to fetch the bytes, so
                // both must round-trip the same value.
                data.setMode(enumerator.nextRecordId());
                byte buffer[] = recordStore.getRecord(data.getMode());
                data.fromBytes(buffer);
                mainContainer.addElement(data);
            }
            enumerator.destroy();
            recordStore.closeRecordStore();
        }
        catch(RecordStoreNotFoundException rsnfe)
        {
            // The more specific RecordStoreException subclasses are caught first, because the
            // generic catch would otherwise shadow them.
            throw new RuntimeException("RecordStore not found. Did you create it?");
        }
        catch(RecordStoreFullException rsfe)
        {
            throw new RuntimeException("RecordStore is full");
        }
        catch(IllegalArgumentException iae)
        {
            throw new RuntimeException("Invalid Record Store name");
        }
        catch(RecordStoreNotOpenException rnoe)
        {
            throw new RuntimeException("RecordStore is not open");
        }
        catch(InvalidRecordIDException iride)
        {
            throw new RuntimeException("No more records are available");
        }
        catch(RecordStoreException rse)
        {
            throw new RuntimeException("RecordStore error");
        }
        catch(InstantiationException ie)
        {
            throw new RuntimeException(ie.toString());
        }
        catch(IllegalAccessException e)
        {
            throw new RuntimeException("Illegal Access Exception. Your RMS recordclass must have default constructor without parameters");
        }
        return mainContainer;
    }

    /**
     * Appends the encoded object to an existing store and saves the new ID into it, so a later
     * saveRecord updates that record instead of adding another.
     */
    public static void addRecord(String recordStoreName, ByteEncodable data)
    {
        RecordStore recordStore = null;
        RecordEnumeration enumerator = null;
        Vector mainContainer = new Vector();
        Vector singleItem = null;
        int id = 0;
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            enumerator = recordStore.enumerateRecords(null, null, false);
            byte buffer[] = data.toBytes();
            data.setMode(recordStore.addRecord(buffer, 0, buffer.length));
            enumerator.destroy();
            recordStore.closeRecordStore();
        }
        catch(RecordStoreNotFoundException rsnfe)
        {
            throw new RuntimeException("RecordStore not found. Did you create it?");
        }
        catch(RecordStoreFullException rsfe)
        {
            throw new RuntimeException("RecordStore is full");
        }
        catch(IllegalArgumentException iae)
        {
            throw new RuntimeException("Invalid Record Store name");
        }
        catch(RecordStoreNotOpenException rnoe)
        {
            throw new RuntimeException("RecordStore is not open");
        }
        catch(InvalidRecordIDException iride)
        {
            throw new RuntimeException("No more records are available");
        }
        catch(RecordStoreException rse)
        {
            throw new RuntimeException("RecordStore error");
        }
    }

    /**
     * Opens with create set to true, which makes the store if it is missing, then closes it at
     * once.
     */
    public static void ensureStore(String recordStoreName)
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore(recordStoreName, true);
            recordStore.closeRecordStore();
        }
        catch(RecordStoreNotFoundException rsnfe)
        {
            throw new RuntimeException("RecordStore not found. Did you create it?");
        }
        catch(IllegalArgumentException iae)
        {
            throw new RuntimeException("Invalid RecordStore name");
        }
        catch(InvalidRecordIDException iride)
        {
            throw new RuntimeException("No more records are available");
        }
        catch(RecordStoreException rse)
        {
            throw new RuntimeException("RecordStore error");
        }
    }

    public static void deleteStore(String name)
    {
        // listRecordStores returns null when the suite has no stores, and then nothing is deleted.
        // A missing name among existing stores throws.
        if(RecordStore.listRecordStores() != null)
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch(RecordStoreNotFoundException rsnfe)
            {
                throw new RuntimeException("RecordStore not found");
            }
            catch(RecordStoreException rse)
            {
                throw new RuntimeException(rse.toString());
            }
    }

    /**
     * Overwrites the record whose ID the object holds. RMS IDs start at 1, so an object that was
     * never added (ID 0, for example) takes the catch below and is appended, getting its new ID.
     */
    public static void saveRecord(String recordStoreName, ByteEncodable data)
    {
        RecordStore recordStore = null;
        RecordEnumeration enumerator = null;
        int id = 0;
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            byte buffer[] = data.toBytes();
            int recordIndex = data.getMode();
            try
            {
                recordStore.setRecord(recordIndex, buffer, 0, buffer.length);
            }
            catch(InvalidRecordIDException ride)
            {
                data.setMode(recordStore.addRecord(buffer, 0, buffer.length));
            }
            recordStore.closeRecordStore();
        }
        catch(RecordStoreNotFoundException rsnfe)
        {
            throw new RuntimeException("RecordStore not found. Did you create it?");
        }
        catch(RecordStoreFullException rsfe)
        {
            throw new RuntimeException("RecordStore is full");
        }
        catch(IllegalArgumentException iae)
        {
            throw new RuntimeException("Invalid Record Store name");
        }
        catch(RecordStoreNotOpenException rnoe)
        {
            throw new RuntimeException("RecordStore is not open");
        }
        catch(InvalidRecordIDException iride)
        {
            throw new RuntimeException("Invalid record id");
        }
        catch(RecordStoreException rse)
        {
            throw new RuntimeException("RecordStore error");
        }
    }

    /**
     * Reports whether the store can be opened without creating it. Any failure, including an
     * invalid name, counts as absent.
     */
    public static boolean storeExists(String recordStoreName)
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            recordStore.closeRecordStore();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
