/*
 * Activity that shows the levels of one difficulty, given by the "diff" extra, as a paged grid of
 * small board thumbnails, 100 per page, with prev and next buttons. Each thumbnail is drawn from
 * LevelProvider.getLevel with its saved shifts, lightened when playable and darkened when locked.
 * Tapping an open level starts Game with its index and difficulty; tapping a locked one shows a
 * dialog. onResume redraws the grid, so progress made in Game shows on return.
 */
package biz.valdelix.phitdroid.fourth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import biz.valdelix.phitdroid.fourth.model.Block;
import biz.valdelix.phitdroid.fourth.model.Coordinate;
import biz.valdelix.phitdroid.fourth.model.Level;
import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.App;

public class Levels extends Activity {
	/**
	 * Pixel size of one board cell; static, so onCreate resets it from the density factor and
	 * keeps h equal to w.
	 */
	private static int w = 8, h = 8;
	
	
	private TextView text;
	private Paint paint = new Paint();
	
	
	/**
	 * currentPage is set to -1 in onCreate so the first setCurrentPage always applies; firstItem
	 * and lastItem are the inclusive level range of the page.
	 */
	private int currentPage, firstItem, lastItem, itemsPerPage = 5 * 20;
	private GridView gridview;
	private int diff;
	/**
	 * Assigned in onResume; the adapter and LevelView read this field.
	 */
	private LevelProvider levelProvider;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPage = -1;
		
		diff = getIntent().getExtras().getInt("diff");
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();
		// Eight density-scaled pixels per cell, e.g. 12 at a density factor of 1.5.
		w = (int) (App.instance.densityFactor * 8);
		h = w;
		
		Imgs4 imgs = App.instance.imgs4;
		imgs.init2(Pref.getBoardSize(this));
		
		final LevelProvider levelProvider = LevelProvider.getInstance(
				getApplicationContext(), diff);
		
		setContentView(R.layout.levels4);
		
		text = (TextView) this.findViewById(R.id.TextView01);
		
		final Button prev = (Button) this.findViewById(R.id.prev);
		final Button next = (Button) this.findViewById(R.id.next);
		
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v == next)
					setCurrentPage(currentPage + 1);
				else if(v == prev)
					setCurrentPage(currentPage - 1);
			}
		};
		
		prev.setOnClickListener(ocl);
		next.setOnClickListener(ocl);
		
		gridview = (GridView) findViewById(R.id.gridview);
		// A column is one full board wide, matching each thumbnail's layout width.
		gridview.setColumnWidth(w * App.instance.BOARD_WIDTH);
		gridview.setAdapter(new LevelsAdapter(this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the position on the page, so firstItem + arg2 is the level index.
				if(levelProvider.canPlay(firstItem + arg2)) {
					play(firstItem + arg2);
				}
				else {
					AlertDialog.Builder dlg = new AlertDialog.Builder(
							Levels.this);
					dlg.setTitle(getString(R.string.level_locked));
					// The formatted number is the 0-based index of the tapped level, which equals
					// the 1-based number shown on the level before it.
					dlg.setMessage(String.format(
							getString(R.string.complete_level_first
									), firstItem + arg2));
					
					dlg.setIcon(R.drawable.icon);
			        dlg.setPositiveButton(getString(R.string.ok), null);
			        dlg.show();
				}
			}
		});
		
		setCurrentPage(0);
		// Hint shown while level 4 is still locked, that is while the highest completed index is
		// below 3.
		if(!levelProvider.canPlay(4)) {
			Toast toast = Toast.makeText(this, this.getString(R.string.choose_level), Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	
	private void setCurrentPage(int page) {
		LevelProvider levelProvider = LevelProvider.getInstance(
				getApplicationContext(), diff);
		
		// Clamps to the valid pages: with 300 levels the last page is 299 / 100 = 2, so page 5
		// becomes 2 and -1 becomes 0.
		int cp = Math.min(Math.max(0, page),
				(levelProvider.getNumberOfLevels() - 1) / itemsPerPage);
		if(cp != currentPage) {
			currentPage = cp;
			
			firstItem = currentPage * itemsPerPage;
			lastItem = firstItem + itemsPerPage - 1;
			// Cuts the last page short when the level count is not a multiple of 100.
			lastItem = Math.min(lastItem, levelProvider.getNumberOfLevels() - 1);
			
			// Views are rebuilt so the adapter reads the new firstItem.
			gridview.invalidateViews();
			
			// Shows the 1-based range, e.g. "101 - 200" for page 1.
			text.setText("" + (firstItem + 1) + " - " + (lastItem + 1));
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws with progress that may have changed in Game.
		gridview.invalidateViews();
		levelProvider = LevelProvider.getInstance(
				getApplicationContext(), diff);
	}


	private void play(int level) {
		Intent intent = new Intent(Levels.this, Game.class);
		intent.putExtra("levelIndex", level);
		intent.putExtra("diff", diff);
		startActivity(intent);
	}
	
	
	private class LevelsAdapter extends BaseAdapter {
	    private Context ctx;
	    
	    public LevelsAdapter(Context c) {
			this.ctx = c;
		}

	    @Override
		public int getCount() {
			// Items on the current page, e.g. 100 on a full page.
			return lastItem - firstItem + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LevelView levelView;
			
			if (convertView == null) {
				levelView = new LevelView(ctx);
				levelView.setLayoutParams(new AbsListView.LayoutParams(
						w * App.instance.BOARD_WIDTH, h * App.instance.BOARD_HEIGHT));
			} else {
				// A recycled view gets a fresh Level below.
				levelView = (LevelView) convertView;
			}

			levelView.level = levelProvider.getLevel(
					firstItem + position);
			
			return levelView;
		}
	}
	
	
	private class LevelView extends View {
		public Level level;
		
		public LevelView(Context context) {
			super(context);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// The light wash goes under the blocks, while the dark one for locked levels is drawn
			// over them further down.
			if(levelProvider.canPlay(level.index)) {
				canvas.drawARGB(96, 255, 255, 255);
			}
			
			for(Block b : level.blocks) {
				for(Coordinate c : b.coordinates) {
					int px = c.x + b.x;
					int py = c.y + b.y;
					
					// The source column picks the color tile: tiles are as wide as the bitmap is
					// high and (color - 1) % 10 selects one, so color 12 uses the second tile;
					// within it the cell is offset by its position relative to the block's minimum
					// x and y.
					s.left = (c.x - b.minx) * w +
							(b.color - 1) % 10 * App.instance.bricksSmall.getHeight();
					s.top = (c.y - b.miny) * w;
					s.right = (c.x - b.minx + 1) * w +
							(b.color - 1) % 10 * App.instance.bricksSmall.getHeight();
					s.bottom = (c.y - b.miny + 1) * w;
					// The destination is the cell moved by the block's x and y shift, w pixels per
					// cell in both directions.
					d.top = w * py;
					d.left = w * px;
					d.bottom = w + w * py;
					d.right = w + w * px;
					
					canvas.drawBitmap(App.instance.bricksSmall, s, d, null);
				}
			}
			
			paint.setColor(Color.BLACK);
			paint.setTextSize(14 * App.instance.densityFactor);
			
			if(!levelProvider.canPlay(level.index)) {
				canvas.drawARGB(96, 0, 0, 0);
			}
			
			paint.setAntiAlias(true);
			// The label is the 1-based level number.
			canvas.drawText("" + (level.index + 1),
					14 * App.instance.densityFactor, 14 * App.instance.densityFactor, paint);
			paint.setAntiAlias(false);
		}
	}
	
	
	/**
	 * Reused by every onDraw instead of allocating rectangles per cell.
	 */
	private Rect s = new Rect(), d = new Rect();
}
