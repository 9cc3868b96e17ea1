/*
 * Holds, per difficulty, the level data and config read from a pair of raw resources, the player's
 * saved block shifts for every level, and the index of the highest completed level. getInstance
 * maps a difficulty from 0 to 5 to its resource pair and caches one instance per key. The
 * constructor sets the per-difficulty capacities, reads the locked index from shared preferences,
 * then loads data, config and shifts in that order. getLevel builds a Level with the stored shifts
 * applied, saveLevel writes them back into memory, and save persists them to a private file.
 * levelComplete advances progress and pushes all six difficulties' progress to the profile on a
 * background thread.
 */
package biz.valdelix.phitdroid.fourth;

import android.content.Context;
import android.util.Log;

import biz.valdelix.phitdroid.fourth.model.Block;
import biz.valdelix.phitdroid.fourth.model.Level;
import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.App;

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
	 * Cache keyed by the diff key, so each difficulty is built once until clear() empties it; both
	 * getInstance methods hold the class lock while using it.
	 */
	private static HashMap<String, LevelProvider> providers =
		new HashMap<String, LevelProvider>();
	
	/**
	 * Defaults used only if datRes matches none of the constructor's cases; together these two
	 * values size the shifts buffer.
	 */
	private int MAX_LEVELS = 3000;
	private int MAX_BLOCKS = 10;
	
	/**
	 * One value per level, passed with the level index to Level.read; its length is the level
	 * count.
	 */
	private int[] cfg;
	private byte[] data;
	
	/**
	 * Two bytes (x then y) per block slot and MAX_BLOCKS slots per level, with level i starting at
	 * i * MAX_BLOCKS * 2; e.g. with 7 blocks, level 3 starts at byte 42.
	 */
	private byte[] shifts;
	
	private String key;
	/**
	 * Index of the highest completed level, or -1 when none is stored.
	 */
	private int locked;
	
	
	private LevelProvider(final Context context, int cfgRes, int datRes) {
		// The capacities must be set before loadShifts, which sizes its buffer from them.
		switch(datRes) {
		case R.raw.lev0ne_dat4:
			MAX_LEVELS = 300;
			MAX_BLOCKS = 6;
			break;
			
		case R.raw.lev1ne_dat4:
			MAX_LEVELS = 2500;
			MAX_BLOCKS = 7;
			break;
			
		case R.raw.lev2ne_dat4:
			MAX_LEVELS = 5000;
			MAX_BLOCKS = 7;
			break;
		case R.raw.lev3ne_dat4:
			MAX_LEVELS = 3000;
			MAX_BLOCKS = 8;
			break;
		case R.raw.lev4ne_dat4:
			MAX_LEVELS = 700;
			MAX_BLOCKS = 9;
			break;
			
		case R.raw.lev5ne_dat4:
			MAX_LEVELS = 700;
			MAX_BLOCKS = 10;
			break;
		}
		
		// key is needed before the preference read below and before the shift file name in
		// loadShifts.
		key = getDiffKey(cfgRes, datRes);
		lastSaved = 0;
		
		
		locked = context.getSharedPreferences("phitdroid4", Context.MODE_PRIVATE).getInt(
				"locked" + key, -1);
		
		// Resources are read before shifts; a missing shift file leaves an all-zero buffer.
		loadFromRes(context, cfgRes, datRes);
		loadCfg(context, cfgRes);
		loadShifts(context);
	}
	
	
	/**
	 * Throws RuntimeException for any difficulty outside 0 to 5.
	 */
	public static synchronized LevelProvider getInstance(Context c, int difficulty) {
		LevelProvider lp;
		
		
		switch(difficulty) {
		case 0:
			lp = getInstance(c, R.raw.lev0ne_cfg4, R.raw.lev0ne_dat4);
			break;
		case 1:
			lp = getInstance(c, R.raw.lev1ne_cfg4, R.raw.lev1ne_dat4);
			break;
		case 2:
			lp = getInstance(c, R.raw.lev2ne_cfg4, R.raw.lev2ne_dat4);
			break;
		case 3:
			lp = getInstance(c, R.raw.lev3ne_cfg4, R.raw.lev3ne_dat4);
			break;
		case 4:
			lp = getInstance(c, R.raw.lev4ne_cfg4, R.raw.lev4ne_dat4);
			break;
		case 5:
			lp = getInstance(c, R.raw.lev5ne_cfg4, R.raw.lev5ne_dat4);
			break;
		default:
			throw new RuntimeException();
		}
		
		return lp;
	}
	
	
	/**
	 * Drops every cached instance; the next getInstance rebuilds from resources, preferences and
	 * the shift file, so shifts changed by saveLevel but not yet written by save are lost.
	 */
	public static void clear() {
		providers.clear();
	}
	
	
	private static synchronized LevelProvider getInstance(
			Context c, int cfgRes, int datRes) {
		// The new instance is stored under lp.key, which equals dk because both come from the same
		// cfgRes.
		String dk = getDiffKey(cfgRes, datRes);
		LevelProvider lp = providers.get(dk);
		
		if(lp == null) {
			lp = new LevelProvider(c, cfgRes, datRes);
			providers.put(lp.key, lp);
		}
		
		return lp;
	}
	
	
	/**
	 * Difficulty 2 gives "n2", and its preference key becomes "lockedn2".
	 */
	private static String getDiffKey(int d) {
		return "n" + d;
	}
	
	
	private static String getDiffKey(int cfgRes, int datRes) {
		String diffKey;
		
		// Only the config resource decides the key; datRes is not read here.
		switch(cfgRes) {
		case R.raw.lev0ne_cfg4:
			diffKey = getDiffKey(0);
			break;
		case R.raw.lev1ne_cfg4:
			diffKey = getDiffKey(1);
			break;
		case R.raw.lev2ne_cfg4:
			diffKey = getDiffKey(2);
			break;
		case R.raw.lev3ne_cfg4:
			diffKey = getDiffKey(3);
			break;
		case R.raw.lev4ne_cfg4:
			diffKey = getDiffKey(4);
			break;
		case R.raw.lev5ne_cfg4:
			diffKey = getDiffKey(5);
			break;
		default:
			throw new RuntimeException();
		}
		
		return diffKey;
	}
	
	
	/**
	 * Reads the stored value directly rather than from a cached instance; -1 if absent.
	 */
	public static int getLocked(Context c, int diff) {
		String dk = getDiffKey(diff);
		int result = c.getSharedPreferences("phitdroid4", Context.MODE_PRIVATE).getInt(
				"locked" + dk, -1);
		
		return result;
	}
	
	
	/**
	 * Overwrites the locked index of all six difficulties, each with its own commit; cached
	 * instances keep their own locked field unchanged.
	 */
	public static void setProgress(Context c,
			int novice, int normal, int expert, int master, int insane, int impossible) {
		String noviceDiffKey = getDiffKey(0);
		String normalDiffKey = getDiffKey(1);
		String expertDiffKey = getDiffKey(2);
		String masterDiffKey = getDiffKey(3);
		String insaneDiffKey = getDiffKey(4);
		String impossibleDiffKey = getDiffKey(5);
		
		c.getSharedPreferences("phitdroid4", Context.MODE_PRIVATE).edit().putInt(
				"locked" + noviceDiffKey, novice).commit();
		c.getSharedPreferences("phitdroid4", Context.MODE_PRIVATE).edit().putInt(
				"locked" + normalDiffKey, normal).commit();
		c.getSharedPreferences("phitdroid4", Context.MODE_PRIVATE).edit().putInt(
				"locked" + expertDiffKey, expert).commit();
		c.getSharedPreferences("phitdroid4", Context.MODE_PRIVATE).edit().putInt(
				"locked" + masterDiffKey, master).commit();
		c.getSharedPreferences("phitdroid4", Context.MODE_PRIVATE).edit().putInt(
				"locked" + insaneDiffKey, insane).commit();
		c.getSharedPreferences("phitdroid4", Context.MODE_PRIVATE).edit().putInt(
				"locked" + impossibleDiffKey, impossible).commit();
	}
	
	
	public int getNumberOfLevels() {
		return cfg.length;
	}
	
	
	private void loadFromRes(Context c, int cfgRes, int datRes) {
		InputStream dataIs = null;
		DataInputStream dis = null;
		
		try {
			dataIs = c.getResources().openRawResource(datRes);
			dis = new DataInputStream(dataIs);
			// The data resource starts with an int byte count followed by that many bytes; any
			// IOException is rethrown unchecked, so a broken resource stops construction.
			data = loadData(dis);
		} catch (IOException e) {
            throw new RuntimeException();
		} finally {
			if (dataIs != null) {
				try {
					dataIs.close();
				}
				catch (Exception e) {}
			}
			
			if (dis != null) {
				try {
					dis.close();
				}
				catch (Exception e) {}
			}
		}
	}
	
	
	/**
	 * Commits synchronously, so getLocked, called right after in levelComplete, sees the new
	 * value.
	 */
	public static synchronized void saveLevelLocked(
			Context context, LevelProvider lp) {
		context.getSharedPreferences("phitdroid4", Context.MODE_PRIVATE).edit().putInt(
				"locked" + lp.key, lp.locked).commit();
	}
	
	
	/**
	 * Zeroes the shifts of the given Level object only; the shifts buffer keeps its bytes until
	 * saveLevel is called with it.
	 */
	public void resetLevel(Level l) {
		for(Block b : l.blocks) {
			b.x = 0;
			b.y = 0;
		}
	}
	
	
	private void loadShifts(Context c) {
		FileInputStream fis = null;
		ObjectInputStream in = null;
		
		// Starts all zero, so levels with nothing stored show their blocks unshifted.
		shifts = new byte[MAX_LEVELS * MAX_BLOCKS * 2];
		
		try {
			// One file per difficulty key and user id.
			fis = c.openFileInput(
					"sh.dat2" + key + MyProfile.getUID(c));
			in = new ObjectInputStream(fis);
			byte[] sh = (byte[]) in.readObject();
			// A stored array of another length is copied, as far as it fits, over the start of the
			// fresh buffer, so the remaining levels keep zero shifts.
			if(sh.length != shifts.length) {
				System.arraycopy(sh, 0, shifts, 0, Math.min(sh.length, shifts.length));
				Log.e("", "DID IT ONCE :)");
			}
			else shifts = sh;
		} catch (IOException e) {
			// A missing or unreadable file is logged and leaves the zero buffer.
			Log.e("", "", e);
			// This is ok.
		} catch (ClassNotFoundException e) {
		} catch (ClassCastException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (Exception e) {}
			}
			
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception e) {}
			}
		}
	}
	
	
	/**
	 * Time of the last write attempt by save, in milliseconds; 0 lets the first save through.
	 */
	private long lastSaved;


	public void levelComplete(int index, Context context) {
		// Only a higher index advances progress; replaying an earlier level changes nothing.
		if(index > locked) {
			locked = index;
			saveLevelLocked(context, this);
			
			final String uid = MyProfile.getUID(context);
			// Read after saveLevelLocked commits, so this difficulty's new value is among the six.
			final int novice = getLocked(context, 0);
			final int normal = getLocked(context, 1);
			final int expert = getLocked(context, 2);
			final int master = getLocked(context, 3);
			final int insane = getLocked(context, 4);
			final int impossible = getLocked(context, 5);
			
			// No sync without a non-empty user id; the sync runs off the calling thread.
			if(uid != null && uid.length() > 0) {
				Thread t = new Thread() {
					public void run() {
						MyProfile.synchronizeProgress(uid, novice, normal, expert,
								master, insane, impossible);
					}
				};
				t.start();
			}
		}
	}
	
	
	/**
	 * Levels up to one past the highest completed are open: with locked = -1 only level 0, with
	 * locked = 4 levels 0 to 5.
	 */
	public boolean canPlay(int i) {
		return locked + 1 >= i;
	}
	
	
	public static synchronized void save(Context context, LevelProvider lp) {
		// Writes at most once every six seconds; calls in between are dropped, so changes made
		// meanwhile wait for a later save.
		if(System.currentTimeMillis() - lp.lastSaved > 6 * 1000) {
			lp.lastSaved = System.currentTimeMillis();
			
			FileOutputStream fos = null;
			ObjectOutputStream out = null;
			try {
				fos = context.openFileOutput(
						"sh.dat2" + lp.key + MyProfile.getUID(context),
						Context.MODE_PRIVATE);
				out = new ObjectOutputStream(fos);
				out.writeObject(lp.shifts);
				out.flush();
			} catch (Exception e) {
				// On any failure the file is deleted, so loadShifts falls back to zero shifts
				// instead of reading a partial object.
				context.deleteFile("sh.dat2" + lp.key + MyProfile.getUID(context));
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						Log.e("ee", "", e);
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						Log.e("ee", "", e);
					}
				}
			}
		}
	}
	
	
	public Level getLevel(int i) {
		Level result = new Level();
		// cfg[i] throws ArrayIndexOutOfBoundsException for i past getNumberOfLevels() - 1.
		result.read(data, cfg[i], i);
		
		// The offset uses result.index as set by read, not i.
		int shi = result.index * MAX_BLOCKS * 2;
		for(Block b : result.blocks) {
			b.x = shifts[shi++];
			b.y = shifts[shi++];
			
			// When the preference is on and level i is already completed (i <= locked), stored
			// shifts are replaced by the negated sx and sy of each block.
			if(Pref.unscrambleSolvedLevels(App.instance) && i < locked + 1) {
				b.x = (byte) -b.sx;
				b.y = (byte) -b.sy;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Changes memory only; save must follow to persist it.
	 */
	public void saveLevel(Level l) {
		int shi = l.index * MAX_BLOCKS * 2;
		for(Block b : l.blocks) {
			shifts[shi++] = b.x;
			shifts[shi++] = b.y;
		}
	}
	
	
	private void loadCfg(Context c, int cfgRes) {
		InputStream cfgIs = null;
		DataInputStream dis = null;
		
		try {
			cfgIs = c.getResources().openRawResource(cfgRes);
			dis = new DataInputStream(cfgIs);
			cfg = loadCfg(dis);
		} catch (IOException e) {
			Log.e("", "", e);
            throw new RuntimeException();
		} finally {
			if (cfgIs != null) {
				try {
					cfgIs.close();
				}
				catch (IOException e) {}
			}
			
			if (dis != null) {
				try {
					dis.close();
				}
				catch (IOException e) {}
			}
		}
	}
	
	
	/**
	 * Format is an int count followed by that many ints, read in DataInputStream's big-endian
	 * order.
	 */
	private static int[] loadCfg(DataInputStream dis) throws IOException {
		int size = dis.readInt();
		int []result = new int[size];
		for(int i = 0 ; i < size ; ++i) {
			result[i] = dis.readInt();
		}
		return result;
	}
	
	
	private static byte[] loadData(DataInputStream dis) throws IOException {
		int size = dis.readInt();
		byte []result = new byte[size];
		// readFully throws EOFException if the resource holds fewer bytes than announced.
		dis.readFully(result);
		return result;
	}
}
