/*
 * Reads and writes single-blob byte records in MIDP record stores, always through record 1 of the
 * named store. Loading the class creates the "qqscore" store with 99 zero bytes and "qqpay" with 6
 * zero bytes when either cannot be read. patchRecord builds a copy of a stored record with one
 * byte range replaced and returns it without saving.
 */
package app.score;

import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage
{

    public static byte[] loadRecord(String id)
    {
        RecordStore recordstore = null;
        try
        {
            // false means a missing store is not created; that exception, like any other failure
            // here, is printed and turns into null.
            recordstore = RecordStore.openRecordStore(id, false);
            return recordstore.getRecord(1);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
        finally
        {
            // Runs on both the return and the exception path, so an opened store is always closed.
            closeStore(recordstore);
        }

    }

    private static void closeStore(RecordStore rs) {
        if(rs == null) {
            return;
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public static void saveRecord(String id, byte[] data)
    {
        if(data == null) {
            return;
        }
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(id, true);
            // A fresh store has no records, so the first save adds record 1; later saves overwrite
            // it in place.
            if(recordstore.getNumRecords() == 0)
                recordstore.addRecord(data, 0, data.length);
            else
                recordstore.setRecord(1, data, 0, data.length);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            closeStore(recordstore);
        }
    }

    static 
    {
        byte scores[] = loadRecord("qqscore");
        byte payments[] = loadRecord("qqpay");
        java.io.ByteArrayOutputStream bytesOut = new java.io.ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        if(scores == null)
        {
            try
            {
                for(int i = 0; i < 99; i++)
                    dataOut.writeByte(0);

                saveRecord("qqscore", bytesOut.toByteArray());
            }
            catch(Exception _ex) { }
        }
        // Clears the score bytes so the payment record holds only its own six.
        bytesOut.reset();
        if(payments == null)
        {
            try
            {
                for(int j = 0; j < 6; j++)
                    dataOut.writeByte(0);

                saveRecord("qqpay", bytesOut.toByteArray());
            }
            catch(Exception _ex) { }
        }
    }

    public final byte[] loadScore()
    {
        return loadRecord("qqscore");
    }

    /**
     * Returns an array as long as the stored record: bytes in [offset, offset + patch.length) come
     * from patch and the rest from the record, so [1,2,3,4] with offset 1 and patch [9,8] gives
     * [1,9,8,4]. Patch bytes beyond the record's end are dropped.
     */
    public static byte[] patchRecord(int offset, byte patch[], String id, int size)
    {
        byte record[] = loadRecord(id);
        if(offset < 0 || patch == null)
            return null;
        // A missing record is treated as size zero bytes.
        if(record == null)
            record = new byte[size];
        java.io.ByteArrayOutputStream bytesOut = new java.io.ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bytesOut);
        try {
            int next = 0;
            for(int pos = 0; pos < record.length; pos++)
            {
                int value = 0;
                if(pos < offset || pos >= offset + patch.length)
                    value = record[pos];
                else
                if(pos >= offset && pos < offset + patch.length)
                    value = patch[next++];
                dataOut.writeByte(value);
            }

            return bytesOut.toByteArray();
        }
        catch(Exception _ex) {
            return null;
        }
        
    }
}
