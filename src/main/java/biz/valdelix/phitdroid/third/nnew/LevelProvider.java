/*
 * Supplies the levels of one difficulty and keeps one cached provider per difficulty key, so each
 * resource pair is parsed once. A provider reads a count-prefixed int table and a size-prefixed
 * byte blob from raw resources. It takes its unlock mark from the "phitdroid" shared preferences
 * and loads per-level block shifts from a private file named by key and profile UID. getLevel
 * builds a Level from the blob and overlays the stored shifts; saveLevel copies shifts back into
 * memory, and save writes them to the file. levelComplete raises the unlock mark, stores it and
 * pushes all eight marks to the profile on a background thread.
 */
package biz.valdelix.phitdroid.third.nnew;

import android.content.Context;
import android.util.Log;

import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.model.Block;
import biz.valdelix.phitdroid.third.nnew.model.Level;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class LevelProvider {    
    /**
     * Each level owns a fixed slot of MAX_BLOCKS (x, y) byte pairs in shifts, i.e. 26 bytes, so a
     * slot holds the shifts of at most 13 blocks.
     */
    private final static int MAX_BLOCKS = 13;
    /**
     * Sizes the shifts array: 1000 levels * 13 blocks * 2 = 26000 bytes.
     */
    private final static int MAX_LEVELS = 1000;
    /**
     * Cache of loaded providers keyed by "n" plus the difficulty number; entries live until
     * clear() is called.
     */
    private static HashMap<String, LevelProvider> providers = new HashMap<String, LevelProvider>();
    
    //static fields    
    private String key;
    /**
     * Table read from the cfg resource; its length is the level count, and entry i is handed to
     * Level.read when level i is built.
     */
    private int[] cfg;    
    /**
     * Level blob from the dat resource, shared by every Level that getLevel builds.
     */
    private byte[] data;    
    
    //dynamic fields
    private int locked;
    /**
     * Per-level block offsets, laid out as in getLevel; all zero when no saved file could be read.
     */
    private byte[] shifts;
    /**
     * Time of the last save attempt in ms; starting at 0 lets the first save always write.
     */
    private long lastSaved;
    
    /**
     * Maps difficulty 0..3 to the "n" resource pairs and 4..7 to the "ne" pairs; any other value
     * throws. Both overloads are synchronized on the class, so two threads cannot both construct a
     * provider for the same key.
     */
    public synchronized static LevelProvider getInstance(Context context, int diff) {
        LevelProvider res = null;
        switch (diff) {
        case 0:
            res = getInstance(context, R.raw.lev0n_cfg, R.raw.lev0n_dat);
            break;
        case 1:
            res = getInstance(context, R.raw.lev1n_cfg, R.raw.lev1n_dat);
            break;
        case 2:
            res = getInstance(context, R.raw.lev2n_cfg, R.raw.lev2n_dat);
            break;
        case 3:
            res = getInstance(context, R.raw.lev3n_cfg, R.raw.lev3n_dat);
            break;
        case 4:
            res = getInstance(context, R.raw.lev0ne_cfg, R.raw.lev0ne_dat);
            break;
        case 5:
            res = getInstance(context, R.raw.lev1ne_cfg, R.raw.lev1ne_dat);
            break;
        case 6:
            res = getInstance(context, R.raw.lev2ne_cfg, R.raw.lev2ne_dat);
            break;
        case 7:
            res = getInstance(context, R.raw.lev3ne_cfg, R.raw.lev3ne_dat);
            break;    
        default:
            throw new RuntimeException();
        }
        return res;
    }
    
    /**
     * Drops every cached provider, so the next getInstance re-reads resources, preferences and the
     * shifts file; providers already held by callers keep being used.
     */
    public static void clear() {
        providers.clear();
    }
    
    private synchronized static LevelProvider getInstance(Context context, int cfg, int dat) {
        // The key comes from the cfg id alone, and the new provider is stored under its own
        // identical key, so lookup and put match.
        String k = getDiffKey(cfg, dat);
        LevelProvider res = providers.get(k);
        if (res == null) {
            res = new LevelProvider(context, cfg, dat);
            providers.put(res.key, res);
        }
        return res;
    }
    
    /**
     * Key form shared by the cache, the preference names and the shifts file name, e.g. difficulty
     * 5 gives "n5" and preference "lockedn5".
     */
    private static String getDiffKey(int diff) {
        return "n" + diff;
    }
    
    /**
     * Reverse of the public switch: turns a cfg resource id back into its difficulty key. The dat
     * id plays no part, and unknown ids throw.
     */
    private static String getDiffKey(int cfg, int dat) {
        String k;
        switch (cfg) {
        case R.raw.lev0n_cfg:
            k = getDiffKey(0);
            break;
        case R.raw.lev0ne_cfg:
            k = getDiffKey(4);
            break;
        case R.raw.lev1n_cfg:
            k = getDiffKey(1);
            break;
        case R.raw.lev1ne_cfg:
            k = getDiffKey(5);
            break;
        case R.raw.lev2n_cfg:
            k = getDiffKey(2);
            break;
        case R.raw.lev2ne_cfg:
            k = getDiffKey(6);
            break;
        case R.raw.lev3n_cfg:
            k = getDiffKey(3);
            break;
        case R.raw.lev3ne_cfg:
            k = getDiffKey(7);
            break;
        default:
            throw new RuntimeException();
        }
        return k;
    }
    
    /**
     * Reads a difficulty's unlock mark straight from preferences, not from a cached provider; -1
     * when never stored.
     */
    public static int getLocked(Context context, int diff) {
        String k = getDiffKey(diff);
        int locked = context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).getInt("locked" + k, -1);
        return locked;        
    }
    
    /**
     * Overwrites all eight unlock marks, n0 to n7, each committed on its own. Values are not
     * compared with the stored ones, so a lower value lowers a mark. Cached providers keep their
     * old locked field.
     */
    public static void setProgress(Context context,
    int easy, int medium, int hard, int veryHard, 
    int easyExtreme, int mediumExtreme, int hardExtreme, int veryHardExtreme) {
        String easyKey = getDiffKey(0); 
        String mediumKey = getDiffKey(1); 
        String hardKey = getDiffKey(2); 
        String veryHardKey = getDiffKey(3); 
        
        String easyKeyExtreme = getDiffKey(4); 
        String mediumKeyExtreme = getDiffKey(5); 
        String hardKeyExtreme = getDiffKey(6); 
        String veryHardKeyExtreme = getDiffKey(7); 
        
        context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + easyKey, easy).commit();
        context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + mediumKey, medium).commit();
        context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + hardKey, hard).commit();
        context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + veryHardKey, veryHard).commit();
        context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + easyKeyExtreme, easyExtreme).commit();
        context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + mediumKeyExtreme, mediumExtreme).commit();
        context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + hardKeyExtreme, hardExtreme).commit();
        context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + veryHardKeyExtreme, veryHardExtreme).commit();
    }
    
    /**
     * key must be set before locked and shifts are read, since both use it in their names.
     */
    private LevelProvider(Context context, int cfg, int dat) {
        key = getDiffKey(cfg, dat);
        lastSaved = 0;
        locked = context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).getInt("locked" + key, -1);
        loadFromRes(context, cfg, dat);
        loadCfg(context, cfg);
        loadShifts(context);
    }
    
    /**
     * The level count is the length of the cfg table, not of shifts.
     */
    public int getNumberOfLevels() {
        return cfg.length;
    }
    
    /**
     * Reads the whole dat resource into data; any IOException becomes an unchecked
     * RuntimeException, so a bad resource fails construction.
     */
    private void loadFromRes(Context context, int cfg, int dat) {
        DataInputStream dis = null;
        InputStream is = null;
        try {
            try {
                is = context.getResources().openRawResource(dat);  
                dis = new DataInputStream(is);  
                data = loadData(dis);
            } finally {
                try {
                    if (is != null)
                        is.close(); 
                } catch (Exception ee) {}
                try {
                    if (dis != null)
                        dis.close();
                } catch (Exception ee) {}                
            }
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }
    
    /**
     * Persists provider.locked under "locked" plus its key; commit writes synchronously.
     */
    public synchronized static void saveLevelLocked(Context context, LevelProvider provider) {
        context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + provider.key, provider.locked).commit();
    }
    
    /**
     * Puts every block of the given Level back at offset 0,0; shifts keeps the old values until
     * saveLevel is called with this level.
     */
    public void resetLevel(Level level) {        
        for (Block b : level.blocks) {
            b.x = 0;
            b.y = 0;
        }
    }
    
    /**
     * Starts from a zeroed array, so a missing or unreadable file leaves every level unshifted,
     * and a file whose object is not a byte[] is ignored the same way. A byte[] that is read
     * successfully replaces the preallocated array whatever its length. The UID in the file name
     * gives each profile its own shifts.
     */
    private void loadShifts(Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        shifts = new byte[MAX_LEVELS * MAX_BLOCKS * 2];
        try {
            fis = context.openFileInput("sh.dat" + key + MyProfile.getUID(context));
            ois = new ObjectInputStream(fis);
            shifts = (byte[])ois.readObject();
        } catch (IOException e) {
            Log.e("", "", e);
        } catch (ClassNotFoundException e) {
        } catch (ClassCastException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    ;
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    ;
                }
            }
        }
    }
    
    /**
     * Only a higher index advances the mark; with locked 4, levelIndex 2 changes nothing. After
     * the mark is stored, all eight marks are read back from preferences on this thread. They go
     * to MyProfile.synchronizeProgress on a new thread, but only when the UID is non-empty.
     */
    public void levelComplete(int levelIndex, Context context) {
        if (levelIndex > locked) {
            locked = levelIndex;
            saveLevelLocked(context, this);
            
            final String uid = MyProfile.getUID(context);
            final int easy = getLocked(context, 0);
            final int medium = getLocked(context, 1);
            final int hard = getLocked(context, 2);
            final int veryHard = getLocked(context, 3);
            final int easyExtreme = getLocked(context, 4);
            final int mediumExtreme = getLocked(context, 5);
            final int hardExtreme = getLocked(context, 6);
            final int veryHardExtreme = getLocked(context, 7);

            if (uid != null && uid.length() > 0) {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        MyProfile.synchronizeProgress(uid,
                        easy, medium, hard, veryHard,
                        easyExtreme, mediumExtreme, hardExtreme, veryHardExtreme);
                    }
                };
                t.start();
            }
        }
    }
    
    /**
     * A level is playable up to one past the highest completed one: with locked -1 only index 0
     * passes, and with locked 4 every index up to 5 does.
     */
    public boolean canPlay(int levelIndex) {
        return locked + 1 >= levelIndex;
    }
    /**
     * Writes at most once per 6000 ms per provider. Calls inside the window are dropped, not
     * deferred, so the latest changes wait for the next call after it. lastSaved is updated before
     * writing, so a failed write also starts the window, and write errors are swallowed.
     */
    public synchronized static void save(Context context, LevelProvider provider) {
        if (System.currentTimeMillis() - provider.lastSaved > 6000) {
            provider.lastSaved = System.currentTimeMillis();
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
    
            try {
                fos = context.openFileOutput("sh.dat" + provider.key + MyProfile.getUID(context), Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
    
                oos.writeObject(provider.shifts);    
                oos.flush();
            } catch (IOException e) {
            } finally {
                
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        Log.e("ee", "", e);
                    }
                }
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (Exception e) {
                        Log.e("ee", "", e);
                    }
                }
    
            }
        }
    }
    
    /**
     * index must be below getNumberOfLevels, or the cfg lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public Level getLevel(int index) {        
        Level res = new Level();
        res.read(data, cfg[index], index);        
        
        // The slot starts at index * 26. Level 3, for example, reads from byte 78: block 0 gets
        // bytes 78 and 79, and block 1 gets 80 and 81. The start uses res.index as set by read,
        // and blocks take pairs in the order of res.blocks.
        int pos = res.index * MAX_BLOCKS * 2;
        for (Block block : res.blocks) {
            block.x = shifts[pos++];
            block.y = shifts[pos++];
        }                
        return res;
    }
    
    /**
     * Inverse of getLevel's overlay: writes each block's x and y into the level's slot in memory
     * only, so save must be called to reach the file. The assignments compile only because Block.x
     * and Block.y are bytes.
     */
    public void saveLevel(Level level) {
        int pos = level.index * MAX_BLOCKS * 2;
        for (Block block : level.blocks) {
            shifts[pos++] = block.x;
            shifts[pos++] = block.y;
        }
    }
    
    /**
     * Same pattern as loadFromRes, applied to the cfg resource.
     */
    private void loadCfg(Context context, int cfg) {
        DataInputStream dis = null;
        InputStream is = null;
        try {
            try {
                is = context.getResources().openRawResource(cfg);  
                dis = new DataInputStream(is);  
                this.cfg = loadCfg(dis);
            } finally {
                try {
                    if (is != null)
                        is.close(); 
                } catch (IOException ee) {}
                try {
                    if (dis != null)
                        dis.close();
                } catch (IOException ee) {}                
            }
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }
    
    /**
     * Format: an int count followed by that many ints, big-endian as DataInputStream reads them.
     */
    private static int[] loadCfg(DataInputStream dis) throws IOException {                
        int sz = dis.readInt();
        int[] cfg = new int[sz];
        for (int i = 0; i < sz; i++) {
            cfg[i] = dis.readInt();
        }        
        return cfg;
    }
    
    

    /**
     * Format: an int byte count followed by exactly that many bytes; readFully throws EOFException
     * if the stream is shorter.
     */
    private static byte[] loadData(DataInputStream dis) throws IOException {
        int size = dis.readInt();        
        
        byte[] data = new byte[size];
        dis.readFully(data);
        return data;
    }   
}
