/*
 * Loads one difficulty's level table from two raw resources and keeps one provider per difficulty
 * in a static map. The cfg resource gives one int per level, which is passed to Level.read and
 * Level.save along with a shared byte buffer. That buffer comes from a per-user file written by
 * save, or from the raw data resource when the file can't be read. Unlock progress is the index of
 * the highest completed level, stored in the "phitdroid" preferences under "locked" plus the
 * difficulty key. levelComplete also pushes all four difficulties' values to MyProfile on a
 * background thread.
 */
package biz.valdelix.phitdroid.third;

import android.content.Context;
import android.util.Log;

import biz.valdelix.phitdroid.third.model.Level;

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
	 * Keyed by the difficulty string from getDiffKey, so each lookup for a difficulty returns the
	 * same instance with its in-memory edits. clear drops every instance, so the next lookup
	 * rebuilds from file or resource.
	 */
	private static HashMap<String, LevelProvider> providers = new HashMap<String, LevelProvider>();
	
	/**
	 * One int per level, handed to Level.read and Level.save as that level's entry into data; its
	 * length is the level count.
	 */
	private int []cfg;
	private byte []data;
	/**
	 * Index of the highest completed level, or -1 when nothing is stored; canPlay allows levels up
	 * to locked + 1.
	 */
	private int locked;
	private String key;
	/**
	 * Time in milliseconds of the last save that wrote a file, used to throttle save.
	 */
	private long lastSaved;
	
	// diff: 0 = easy, 1 = medium, 2 = hard, 3 = second easy set
	public synchronized static LevelProvider getInstance(Context context, int diff) {
		LevelProvider provider = null;
		
		// A diff outside 0 to 3 matches no case, and null is returned.
		switch (diff) {
		case 0:
			provider = getInstance(context, R.raw.lev0_cfg, R.raw.lev0_dat);
			break;
		case 1:
			provider = getInstance(context, R.raw.lev1_cfg, R.raw.lev1_dat);
			break;
		case 2:
			provider = getInstance(context, R.raw.lev2_cfg, R.raw.lev2_dat);
			break;
		case 3:
			provider = getInstance(context, R.raw.lev0a_cfg, R.raw.lev0a_dat);
			break;
		
		}
		return provider;
	}

	public static void clear() {
		providers.clear();
	}
	
	private synchronized static LevelProvider getInstance(Context context, int cfg, int data) {
		// The key comes from the cfg resource id; for example, lev1_cfg gives "1", the same string
		// getDiffKey(1) gives, so the cache, preference names and file names agree.
		String key = getDiffKey(cfg, data);
		LevelProvider provider = providers.get(key);
		if (provider == null) {
			provider = new LevelProvider(context, cfg, data);
			providers.put(provider.key, provider);
		}
		return provider;
	}
	
	private static String getDiffKey(int diff) {
		return "" + diff;
	}
	
	/**
	 * Only cfg decides the key, and data is ignored; an unmatched cfg yields an empty key.
	 */
	private static String getDiffKey(int cfg, int data) {
		String key = "";
		
		switch (cfg) {
		case R.raw.lev0_cfg:
			key = getDiffKey(0);
			break;
		case R.raw.lev0a_cfg:
			key = getDiffKey(3);
			break;
		case R.raw.lev1_cfg:
			key = getDiffKey(1);
			break;
		case R.raw.lev2_cfg:
			key = getDiffKey(2);
		}
		
		return key;
	}
	
	public static int getLocked(Context context, int diff) {
		String key = getDiffKey(diff);
		// -1 means nothing has been completed yet, so only level 0 is playable.
		int locked = context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).getInt("locked" + key, -1);
		return locked;
	}
	
	/**
	 * Each difficulty gets its own committed edit, and easyOld is stored under difficulty key "3".
	 */
	public static void setProgress(Context context, int easy, int easyOld, int medium, int hard) {
		String easyKey = getDiffKey(0);
		String mediumKey = getDiffKey(1);
		String hardKey = getDiffKey(2);
		String easyOldKey = getDiffKey(3);

		context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + easyKey, easy).commit();
		context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + easyOldKey, easyOld).commit();
		context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + mediumKey, medium).commit();
		context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + hardKey, hard).commit();
	}

	
	private LevelProvider(Context context, int rCfg, int rData) {
		// The key must be set before the preference read and before loadFromFile builds its file
		// name.
		key = getDiffKey(rCfg, rData);
		
		lastSaved = 0;
		locked = context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).getInt("locked" + key, -1);

		// cfg always comes from the resource, and data comes from the saved file first. If the
		// file read fails with an IOException, such as when no file exists yet, data is reloaded
		// from the resource instead.
		try {
			loadCfg(context, rCfg);
			loadFromFile(context);
		} catch (IOException e) {
			Log.e("ee", "", e);
			loadFromRes(context, rCfg, rData);
		}
	}
	
	public int getNumberOfLevels() {
		return cfg.length;
	}
	
	private void loadFromRes(Context context, int cfg, int data) {
		
		InputStream re = null;
		DataInputStream dis = null;
		
		try {
			
			// If reading fails, a RuntimeException is thrown, so a provider is never built without
			// data.
			re = context.getResources().openRawResource(data);
			dis = new DataInputStream(re);
			this.data = loadData(dis);
			
		} catch (IOException ex) {
			throw new RuntimeException();
		} finally {
			if (re != null) try {re.close();} catch (Exception ex) {}
			if (dis != null) try {dis.close();} catch (Exception ex) {}
		}
	}

	public synchronized static void saveLevelLocked(Context context, LevelProvider p) {
		context.getSharedPreferences("phitdroid", Context.MODE_PRIVATE).edit().putInt("locked" + p.key, p.locked).commit();
	}

	/**
	 * Clears the level's blocks and re-reads its entry from the resource selected by diff, leaving
	 * this provider's data buffer untouched. The reset reaches data only if saveLevel is called
	 * afterwards. On an IOException the error is only logged, and the level stays empty.
	 */
	public void resetLevel(Context context, Level level, int diff) {
		
		level.blocks.clear();
		
		InputStream re = null;
		DataInputStream dis = null;
		
		try {
			
			int raw = 0;
			switch (diff) {
			case 0:
				raw = R.raw.lev0_dat;
				break;
			case 1:
				raw = R.raw.lev1_dat;
				break;
			case 2:
				raw = R.raw.lev2_dat;
				break;
			case 3:
				raw = R.raw.lev0a_dat;
				break;
			}
			
			re = context.getResources().openRawResource(raw);
			dis = new DataInputStream(re);
			byte []data = loadData(dis);
			level.read(data, cfg[level.index], level.index);
			
		} catch (IOException ex) {
			Log.e("EE", "", ex);
		} finally {
			if (re != null) try {re.close();} catch (Exception ex) {}
			if (dis != null) try {dis.close();} catch (Exception ex) {}
		}
	}

	private void loadFromFile(Context context) throws IOException {
		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		try {
			// The file name joins "levels.dat", the difficulty key and the user id, so each user
			// and difficulty has its own copy.
			fis = context.openFileInput("levels.dat" + key + MyProfile.getUID(context));
			ois = new ObjectInputStream(fis);
			try {
				this.data = (byte [])ois.readObject();
			} catch (ClassNotFoundException ex) {
				// Wrapping these as IOException sends the constructor to its resource fallback.
				throw new IOException(ex.getMessage());
			} catch (ClassCastException ex) {
				throw new IOException(ex.getMessage());
			}
			
		} finally {
			if (fis != null) try {fis.close();} catch (Exception ex) {}
			if (ois != null) try {ois.close();} catch (Exception ex) {}
		}
	}

	public void levelComplete(int index, final Context context) {
		// Only a higher index advances progress; for example, with locked at 4, completing level 5
		// unlocks level 6, while replaying level 2 changes nothing.
		if (index > locked) {
			locked = index;
			saveLevelLocked(context, this);
		
			final String uid = MyProfile.getUID(context);
			
			// The values are read back after saveLevelLocked, so the set sent out includes the new
			// value.
			final int easy = getLocked(context, 0);
			final int easyOld = getLocked(context, 3);
			final int medium = getLocked(context, 1);
			final int hard = getLocked(context, 2);
			
			// Without a non-empty user id, nothing is synced; the sync runs on a new thread, off
			// the caller's thread.
			if (uid != null && uid.length() > 0) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						MyProfile.synchronizeProgress(uid, easy, easyOld, medium, hard);
					}
				};
				thread.start();
				
			}
		}
	}

	public boolean canPlay(int index) {
		// For example, with locked at -1, only index 0 passes; with locked at 3, indices up to 4
		// pass.
		return locked + 1 >= index;
	}

	public static synchronized void save(Context context, LevelProvider p) {
		// Writes at most once per 6000 ms per provider, and a call inside that window is dropped,
		// not deferred. lastSaved is set before writing, so a failed write also starts the wait.
		if (System.currentTimeMillis() - p.lastSaved > 6000) {
			p.lastSaved = System.currentTimeMillis();
			FileOutputStream fos = null;
			ObjectOutputStream	oos = null;
			
			try {
				fos = context.openFileOutput("levels.dat" + p.key + MyProfile.getUID(context), Context.MODE_PRIVATE);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(p.data);
				oos.flush();
			} catch (IOException ex) {
				Log.e("ee", "", ex);
			} finally {
				if (fos != null) try {fos.close();} catch (Exception ex) {Log.e("ee", "", ex);}
				if (oos != null) try {oos.close();} catch (Exception ex) {Log.e("ee", "", ex);}
			}
		}
	}

	public Level getLevel(int i) {
		Level l = new Level();
		// Each call builds a new Level from the shared buffer. Edits to it reach data only through
		// saveLevel, and reach the file only through save.
		l.read(data, cfg[i], i);
		return l;
	}
	
	public void saveLevel(Level level) {
		level.save(data, cfg[level.index]);
	}
	
	
	private void loadCfg(Context context, int resource) {
		
		InputStream re = null;
		DataInputStream dis = null;
		
		try {
			
			re = context.getResources().openRawResource(resource);
			dis = new DataInputStream(re);
			this.cfg = loadCfg(dis);
			
		} catch (IOException ex) {
			throw new RuntimeException();
		} finally {
			if (re != null) try {re.close();} catch (IOException ex) {}
			if (dis != null) try {dis.close();} catch (IOException ex) {}
		}
		
	}

	
	/**
	 * Format: an int count followed by count ints.
	 */
	private static int []loadCfg(DataInputStream dis) throws IOException {
		int count = dis.readInt();
		int		cfg[] = new int[count];
		
		for (int i = 0; i < count; ++i) {
			cfg[i] = dis.readInt();
		}
		
		return cfg;
	}
	
	private static byte []loadData(DataInputStream dis) throws IOException {
		// Format: an int size followed by that many bytes; readFully throws if the stream ends
		// early.
		int size = dis.readInt();
		byte res[] = new byte[size];
		dis.readFully(res);
		return res;
	}
}
