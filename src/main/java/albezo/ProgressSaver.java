/*
 * Saves and restores the story's place, level, score and sound setting as a single RMS record.
 * save first copies the level from GameState and the score from the engine into the saved fields,
 * then writes act, chapter, level, score and the sound flag. load reads them back in that same
 * order, so both methods must change together.
 */
package albezo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the story's progress, the level, the score and the sound setting in one RMS record.
 */
public final class ProgressSaver {
    private static final String STORE = "albezo";

    public static int savedAct, savedChapter, savedLevel, savedScore;

    public static void save() {
        savedLevel = GameState.level;
        savedScore = GameCanvas.instance.gameEngine.score;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(savedAct);
            out.writeInt(savedChapter);
            out.writeInt(savedLevel);
            out.writeInt(savedScore);
            out.writeBoolean(GameCanvas.soundOn);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // A new store's first record gets id 1, which later saves overwrite in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the record back. A missing or unreadable record leaves every value as it was.
     */
    public static void load() {
        try {
            // Passing false makes opening throw when no store exists, which the catch below
            // ignores.
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // Reading everything into locals first means a short record throws before any saved
            // field changes.
            int act = in.readInt(), chapter = in.readInt(), level = in.readInt(), score = in.readInt();
            GameCanvas.soundOn = in.readBoolean();
            savedAct = act;
            savedChapter = chapter;
            savedLevel = level;
            savedScore = score;
        } catch (Exception e) {
            // no saved progress yet
        }
    }
}
