/*
 * Opens the app's SQLite database, named "test.db" unless another name is given, at version 27,
 * and implements AutoCloseable so it can be used in try-with-resources. onCreate does nothing, and
 * both upgrades and downgrades only call onCreate, so a version change leaves existing tables as
 * they are. It also offers a static random-string helper.
 */
package gr.dorbeno.sfa.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Random;

public class MainDBHelper extends SQLiteOpenHelper implements AutoCloseable {
    public static final String DATABASE_NAME = "test.db";
    public static final int DATABASE_VERSION = 27;
    private Context mContext;

    public MainDBHelper(Context context) {
        this(context, DATABASE_NAME);
        mContext = context;
    }

    public MainDBHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Always returns 10 characters drawn at random from the letter set, which includes spaces.
     */
    public static String getRandomName(int size) {
        String characters = "abcd efghijklmn opqrstuvwxyz";

        Random random = new Random();

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < 10; i++) {
            String character = String.valueOf(characters.charAt(random.nextInt(characters.length())));
            // Upper-cases every odd position (1, 3, 5, 7, 9), so a result looks like "aBcD eFgHi";
            // a space stays a space.
            if ((i % 2) == 1) {
                character = character.toUpperCase();
            }
            result.append(character);
        }

        return result.toString();
    }
}
