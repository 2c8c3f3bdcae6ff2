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
            recordstore = RecordStore.openRecordStore(id, false);
            byte abyte0[] = recordstore.getRecord(1);
            return abyte0;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
        finally
        {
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

    public static void saveRecord(String id, byte[] ad)
    {
        if(ad == null) {
            return;
        }
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore(id, true);
            int i = recordstore.getNumRecords();
            if(i == 0)
                recordstore.addRecord(ad, 0, ad.length);
            else
                recordstore.setRecord(1, ad, 0, ad.length);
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
        byte abyte0[] = loadRecord("qqscore");
        byte abyte1[] = loadRecord("qqpay");
        java.io.ByteArrayOutputStream bytearrayoutputstream = new java.io.ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        if(abyte0 == null)
        {
            try
            {
                for(int i = 0; i < 99; i++)
                    dataoutputstream.writeByte(0);

                saveRecord("qqscore", bytearrayoutputstream.toByteArray());
            }
            catch(Exception _ex) { }
        }
        bytearrayoutputstream.reset();
        if(abyte1 == null)
        {
            try
            {
                for(int j = 0; j < 6; j++)
                    dataoutputstream.writeByte(0);

                saveRecord("qqpay", bytearrayoutputstream.toByteArray());
            }
            catch(Exception _ex) { }
        }
    }

    public final byte[] loadScore()
    {
        Object obj = null;
        return loadRecord("qqscore");
    }

    public static byte[] patchRecord(int i, byte abyte0[], String id, int j)
    {
        byte abyte1[] = loadRecord(id);
        if(i < 0 || abyte0 == null)
            return null;
        if(abyte1 == null)
            abyte1 = new byte[j];
        java.io.ByteArrayOutputStream bytearrayoutputstream = new java.io.ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            int j1 = 0;
            for(int k1 = 0; k1 < abyte1.length; k1++)
            {
                int l1 = 0;
                if(k1 < i || k1 >= i + abyte0.length)
                    l1 = abyte1[k1];
                else
                if(k1 >= i && k1 < i + abyte0.length)
                    l1 = abyte0[j1++];
                dataoutputstream.writeByte(l1);
            }

            return bytearrayoutputstream.toByteArray();
        }
        catch(Exception _ex) {
            return null;
        }
        
    }
}
