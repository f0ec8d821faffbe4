/*
 * Stores per-user mute and recallable settings as bits of the user's int flags: bit 0 is mute and
 * bit 1 is recallable. An instance copies a user's flags, caches both booleans, and each setter
 * updates the bit and the boolean together. Callers must write getFlags() back onto the user. The
 * static helpers read bits from a raw int, and the default value 2 (binary 10) sets only
 * recallable.
 */
package com.misaria.chappy.util;

import com.misaria.chappy.database.DB_User;

public class DbUserFlagsDecoder {


    private static final String TAG = "DBUserFlagDecoder";
    private static int MUTE_POSTION = 0;
    private static int RECALLABLE_POSTION = 1;
    private static int defaultFlags = 2;

    private boolean mute, recallable;
    private int flags;

    /**
     * The booleans are a snapshot of the user's flags at construction.
     */
    public DbUserFlagsDecoder(DB_User db_user){
        this.flags = db_user.getFlags();
        mute = is_mute(flags);
        recallable = isRecallable(flags);


    }

    public static boolean is_mute(int flags){
        return isBitSet(flags, MUTE_POSTION);
    }

    private static boolean  isBitSet(int arg, int position) {

        // For example, flags 3 and position 1 give (3 >> 1) & 1 = 1, so the bit is set.
        int value = (arg >> position) & 1;
        return (value!=0);
    }

    private static int setBit(int arg, int position){
        int newFlags = arg | (1 << position);
        return newFlags;
    }

    private static int unsetBit(int arg, int position){

        // For example, clearing position 0 in 3 gives 3 & ~1 = 2, leaving the other bits
        // untouched.
        int newFlags = arg & ~(1 << position);
        return newFlags;
    }

    public static boolean isRecallable(int flags){
        return isBitSet(flags, RECALLABLE_POSTION);
    }

    public static int getDefaultFlags() {
        return defaultFlags;
    }

    public boolean is_mute() {
        return mute;
    }

    public void set_mute() {
        this.flags = setBit(this.flags, MUTE_POSTION);
        mute = true;
    }

    public void unset_mute() {
        this.flags = unsetBit(this.flags, MUTE_POSTION);
        mute = false;

    }

    public boolean isRecallable() {
        return recallable;
    }

    public void setRecallable() {
        this.flags = setBit(this.flags, RECALLABLE_POSTION);
        recallable = true;
    }

    public void unsetRecallable() {
        this.flags = unsetBit(this.flags, RECALLABLE_POSTION);
        recallable = false;

    }

    public int getFlags() {
        return flags;
    }
}
