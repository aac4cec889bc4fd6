/*
 * Stores records in an RMS record store, each built with DataOutputStream. The same class is used
 * for three record shapes: a score (int, then UTF name), a board (length, then ints) and a
 * timestamp (long). Score records are capped at five per store. Every enumeration is sorted by
 * compare, so "first" and "last" mean the largest and smallest leading int. Any I/O failure is
 * caught locally, and the methods fall back to defaults.
 */
package sollerio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ScoreStore implements RecordComparator{

	RecordStore recordStore = null;
	private int maxRecords = 5;

	// orders records by their leading int, highest first
	public int compare(byte[] record1, byte[] record2) {
		ByteArrayInputStream bais1 = new ByteArrayInputStream(record1);
		DataInputStream dis1 = new DataInputStream(bais1);
		
		ByteArrayInputStream bais2 = new ByteArrayInputStream(record2);
		DataInputStream dis2 = new DataInputStream(bais2);
		
		int score1 = 0;
		int score2 = 0;
		
		// If a read fails, that score and any not yet read stay 0, so a record shorter than four
		// bytes sorts as 0.
		try{
			score1 = dis1.readInt();
			score2 = dis2.readInt();
		}
		catch(Exception ex){
		}
		
		// FOLLOWS puts record1 after record2, so larger values come first.
		if(score1 < score2)
			return RecordComparator.FOLLOWS;
		else
			if(score1 > score2)
				return RecordComparator.PRECEDES;
			else
				return RecordComparator.EQUIVALENT;
	}
	
	/**
	 * The store is created if absent. With initialize set, an empty store gets five default
	 * scores. If opening fails, recordStore stays null.
	 */
	public ScoreStore(String name, boolean initialize){
		
		try{
			recordStore = RecordStore.openRecordStore(name, true);
			if(initialize)
				if(recordStore.getNumRecords() == 0){
					addDefaultScores();
				}
		} catch(Exception ex){
		}	
	}
	
	public String[] getHighScores(){
		// The five score slots stay empty strings when there are fewer records, and the sixth slot
		// is a fixed label.
		String[] hiScores = new String[]{"", "", "", "", "","nazad"};
		
		try{
			RecordEnumeration e = recordStore.enumerateRecords(null, this, false);
			// With five records, the largest value lands in index 4 and the smallest in index 0.
			int ind = e.numRecords() - 1;
			// Walking the highest-first order fills the slots from the last one down, so the
			// lowest score comes first.
			while(e.hasNextElement()){
				int recordId = e.nextRecordId();
				byte[] record = recordStore.getRecord(recordId);
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				
				try{
					int score = dis.readInt();
					String name = dis.readUTF();
					
					hiScores[ind] = name + "  " + score;
					ind--;
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return hiScores;		
	}

	public int getTopScore(){
		// Stays -1 when the store is empty or the read fails.
		int hiScore = -1;
		
		try{
			RecordEnumeration e = recordStore.enumerateRecords(null, this, false);
			if(e.hasNextElement()){
				int recordId = e.nextRecordId();
				byte[] record = recordStore.getRecord(recordId);
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				
				try{
					hiScore = dis.readInt();					
				}
				catch(Exception ex){}							
			}
			
		}
		catch(Exception ex){}
		return hiScore;
	}

	/**
	 * Deletes the record that sorts first, which is the one with the largest leading int.
	 */
	public void removeFirst(){

		try{
			RecordEnumeration e = recordStore.enumerateRecords(null, this, false);
			if(e.hasNextElement()){
				int recordId = e.nextRecordId();
				recordStore.deleteRecord(recordId);
			}
			
		}
		catch(Exception ex){
		}
	}
	
	public void addScore(int score, String name){
		try{
			int numRecords = recordStore.getNumRecords();
			// Deleting one record before adding keeps the count at five at most.
			if(numRecords >= maxRecords)
				removeFirst();
		}
		catch(Exception ex){
			System.out.println(ex);
			ex.printStackTrace();
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try{			
			dos.writeInt(score);
			dos.writeUTF(name);
		}
		catch(Exception ex){
		}			
			
		byte[] b = baos.toByteArray();
		
		try{
			recordStore.addRecord(b, 0, b.length);
		}
		catch(Exception ex){
		}
	}

	public int getRecordCount(){
		int result = 0;
		try{
			result = recordStore.getNumRecords();
		}
		catch(Exception ex){}
		return result;
	}

	public void addDefaultScores(){
		// All five seeds share the same score, BlockCanvas.cellCount.
		addScore(BlockCanvas.cellCount, "alfa ");
		addScore(BlockCanvas.cellCount, "bravo");
		addScore(BlockCanvas.cellCount, "delta");
		addScore(BlockCanvas.cellCount, "echo ");
		addScore(BlockCanvas.cellCount, "golf ");
	}
	
	/**
	 * Always appends a new record and never replaces an existing one.
	 */
	void saveBoard(int[] boardSerialized){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try{			
			for(int i = 0; i < boardSerialized.length; i++)
				dos.writeInt(boardSerialized[i]);			
		}
		catch(Exception ex){
		}			
			
		byte[] b = baos.toByteArray();
		
		try{
			recordStore.addRecord(b, 0, b.length);
		}
		catch(Exception ex){
		}
	}
	
	void saveTime(long timestamp){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try{			
			dos.writeLong(timestamp);
		}
		catch(Exception ex){
		}			
			
		byte[] b = baos.toByteArray();
		
		try{
			recordStore.addRecord(b, 0, b.length);
		}
		catch(Exception ex){
		}
	}
	
	/**
	 * Every record is read, so the result comes from the last one in sort order, which is then
	 * deleted. If there are no records, recordId stays 0, the delete fails silently and null is
	 * returned.
	 */
	int[] loadBoard() {
		int[] array = null;
		int recordId = 0;
		
		try{
			RecordEnumeration e = recordStore.enumerateRecords(null, this, false);
			while(e.hasNextElement()){
				recordId = e.nextRecordId();
				byte[] record = recordStore.getRecord(recordId);
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				
				int arraySize = dis.readInt();
				array = new int[arraySize];
				
				// A failed read leaves that slot at 0, and the loop goes on.
				for(int i = 0; i < arraySize; i++)
					try{
						array[i] = dis.readInt();					
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
			}	
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		try{
			recordStore.deleteRecord(recordId);
		}
		catch(Exception ex){}
		
		return array;
	}
	
	/**
	 * Returns the long from the last record in sort order, or 0 if the store is empty or a read
	 * fails.
	 */
	long getTimestamp() {
		long timestamp = 0;
		
		try{
			RecordEnumeration e = recordStore.enumerateRecords(null, this, true);
			while(e.hasNextElement()){
				int recordId = e.nextRecordId();
				byte[] record = recordStore.getRecord(recordId);
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				
				timestamp = dis.readLong();
			}	
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return timestamp;
	}

	/**
	 * True only if the last record in sort order starts with a positive int, which is the length
	 * word that saveBoard writes.
	 */
	boolean hasBoard() {
		int len = 0;
		
		try{
			RecordEnumeration e = recordStore.enumerateRecords(null, this, false);
			while(e.hasNextElement()){
				int recordId = e.nextRecordId();
				byte[] record = recordStore.getRecord(recordId);
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				
				len = dis.readInt();
			}	
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return len > 0;
	}
}
