/*
 * Saves game settings and high scores kept in static fields of Rect to a MIDP record store, and
 * reads them back. saveRecords deletes and recreates the store, then writes 26 strings, each as
 * its own record through writeUTF. loadRecords reads records 1 upward into a matching array and
 * parses the strings back in the same order. Both methods share the static recordStore and
 * storeName, and closeQuietly closes the store after a failure. startSaveThread runs saveRecords
 * on a background thread, guarded by the running flag.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

final class SaveManager implements SpriteData, Runnable
{
	/**
	 * True from the moment startSaveThread accepts a request until run finishes saving; volatile
	 * so the game thread sees the background thread reset it.
	 */
	public static volatile boolean running;
	private static RecordStore recordStore;
	private static String storeName;

	public final void startSaveThread()
	{
		// We don't want multiple save threads running.
		if ( running )
			return;
		
		// Set before the thread starts, so a second call made before run begins is still refused.
		running = true;
		Thread thread = new Thread( this );
		thread.start();
	}
	
	public final void run()
	{
		running = true;
		saveRecords();
		running = false;
	}
	
	public SaveManager()
	{
		// Resets the shared static handle; saveRecords and loadRecords reopen the store
		// themselves.
		recordStore = null;
	}
	
	public static void saveRecords()
	{
		try
		{
			// Deleting first makes the new store number its records from 1 in write order, which
			// loadRecords relies on. A failure here, such as no existing store, is ignored.
			RecordStore.deleteRecordStore( storeName );
		} catch ( Exception exception )
		{
		}
		
		try
		{
			recordStore = RecordStore.openRecordStore( storeName, true );
			// Layout: slot 0 holds "1" and slots 1 to 17 hold single values, with slot 3 holding
			// the first saved name. Slots 18 to 23 hold three name and score pairs, and slots 24
			// and 25 hold the last two values, filling all 26 slots.
			String[] stringsToSave = new String[26];
			
			int index = 0;
			stringsToSave[index++] = "1";
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue1 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue2 ).toString();
			stringsToSave[index++] = Rect.savedNames[0];
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue4 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue5 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue6 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue7 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue8 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue9 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue10 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue11 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue12 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue13 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue14 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue15 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue16 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue17 ).toString();
			for ( int loopIndex = 0; loopIndex < 3; loopIndex++ )
			{
				stringsToSave[index++] = Rect.highScoreNames[loopIndex];
				stringsToSave[index++] = new StringBuffer().append( Rect.highScores[loopIndex] ).toString();
			}
			
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue24 ).toString();
			stringsToSave[index++] = new StringBuffer().append( Rect.savedValue25 ).toString();
			
			// Slot i becomes record ID i + 1. writeUTF puts a two-byte length before the modified
			// UTF-8 bytes, which is the format readUTF in loadRecords expects.
			for ( index = 0; index < stringsToSave.length; index++ )
			{
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream( byteArrayOutputStream );
				dataOutputStream.writeUTF( stringsToSave[index] );
				byte[] bytesToSave = byteArrayOutputStream.toByteArray();
				recordStore.addRecord( bytesToSave, 0, bytesToSave.length );
				dataOutputStream.close();
				byteArrayOutputStream.close();
			}
			
			recordStore.getNumRecords();
			recordStore.closeRecordStore();
		}
		catch ( Exception exception2 )
		{
			// Any failure while opening or writing ends the save and leaves whatever records were
			// already added.
			closeQuietly();
		}
	}
	
	public static void loadRecords()
	{
		try
		{
			// Opening without create throws when no save exists; that lands in the catch and sets
			// noSaveData.
			recordStore = RecordStore.openRecordStore( storeName, false );
			// Prefilled with empty strings, so a record of size 0 leaves its slot empty. Parsing
			// such a slot as a number throws and takes the no-save path.
			String[] array = new String[26];
			for ( int index = 0; index < array.length; index++ )
			{
				array[index] = "";
			}
			
			recordStore.getNumRecords();
			recordStore.getNumRecords();

			if (recordStore.getNumRecords() > 0)
			{
				// Record IDs start at 1, so ID index fills slot index - 1. The loop assumes the 26
				// records written by saveRecords.
				for (int index = 1; index <= recordStore.getNumRecords(); index++)
				{
					if (recordStore.getRecordSize(index) > 0)
					{
						ByteArrayInputStream inputStream = new ByteArrayInputStream(recordStore.getRecord(index));
						DataInputStream reader = new DataInputStream(inputStream);

						array[index - 1] = reader.readUTF();

						reader.close();
						inputStream.close();
					}
				}

				// Slot 0 is not read back. The increments count the slots read so far and leave
				// arrayIndex at 18 for the high-score pairs below.
				int arrayIndex = 1;
				Rect.savedValue1 = Integer.valueOf(array[1]).intValue();
				++arrayIndex;
				++arrayIndex;
				Rect.savedValue2 = Integer.valueOf(array[2]).intValue();
				++arrayIndex;
				Rect.savedNames[0] = array[3];
				++arrayIndex;
				Rect.savedValue4 = Integer.valueOf(array[4]).intValue();
				++arrayIndex;
				Rect.savedValue5 = Integer.valueOf(array[5]).intValue();
				++arrayIndex;
				Rect.savedValue6 = Integer.valueOf(array[6]).intValue();
				++arrayIndex;
				Rect.savedValue7 = Integer.valueOf(array[7]).intValue();
				++arrayIndex;
				Rect.savedValue8 = Integer.valueOf(array[8]).intValue();
				++arrayIndex;
				Rect.savedValue9 = Integer.valueOf(array[9]).intValue();
				++arrayIndex;
				Rect.savedValue10 = Integer.valueOf(array[10]).intValue();
				++arrayIndex;
				Rect.savedValue11 = Integer.valueOf(array[11]).intValue();
				++arrayIndex;
				Rect.savedValue12 = Integer.valueOf(array[12]).intValue();
				++arrayIndex;
				Rect.savedValue13 = Integer.valueOf(array[13]).intValue();
				++arrayIndex;
				Rect.savedValue14 = Integer.valueOf(array[14]).intValue();
				++arrayIndex;
				Rect.savedValue15 = Integer.valueOf(array[15]).intValue();
				++arrayIndex;
				Rect.savedValue16 = Integer.valueOf(array[16]).intValue();
				++arrayIndex;
				Rect.savedValue17 = Integer.valueOf(array[17]).intValue();

				for (int i = 0; i < 3; i++)
				{
					Rect.highScoreNames[i] = array[arrayIndex++];
					Rect.highScores[i] = Integer.valueOf(array[arrayIndex++]).intValue();
				}

				Rect.savedValue24 = Integer.valueOf(array[24]).intValue();
				Rect.savedValue25 = Integer.valueOf(array[25]).intValue();
			}
			
			recordStore.closeRecordStore();
			// Cleared even when the store holds no records, in which case no field is changed.
			Rect.noSaveData = false;
		}
		catch ( Exception exception )
		{
			closeQuietly();
			// On any failure only savedValue2 is reset; fields parsed before the failure keep
			// their new values.
			Rect.savedValue2 = 0;
			Rect.noSaveData = true;
		}
	}
	
	/**
	 * Swallows any exception, including the one thrown when recordStore is still null.
	 */
	private static void closeQuietly()
	{
		try
		{
			recordStore.closeRecordStore();
		} catch ( Exception exception )
		{
		}
	}
	
	static
	{
		storeName = "CynoLia8";
	}
}
