/*
 * Shows one difficulty's levels as pages of up to 100 thumbnails in a grid. setCurrentPage clamps
 * the page and sets firstItem and lastItem. The adapter uses these for its count and to map grid
 * positions to level indices. Each cell is a LevelView that draws a fresh LevelProvider.getLevel.
 * Tapping a cell starts Game with the level index and difficulty when canPlay allows it, and
 * otherwise shows a dialog.
 */
package biz.valdelix.phitdroid.third;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import biz.valdelix.phitdroid.third.model.Block;
import biz.valdelix.phitdroid.third.model.Coordinate;
import biz.valdelix.phitdroid.third.model.Level;

public class Levels extends Activity {

	private GridView gridview;
	
	/**
	 * Each block coordinate is drawn as an 8 by 8 pixel square in a thumbnail.
	 */
	private static final int cellWidth = 8;
	private static final int cellHeight = 8;
	
	private Paint paint = new Paint();
	/**
	 * firstItem and lastItem form the inclusive range of level indices on the current page.
	 */
	private int firstItem;
	private int lastItem;
	
	private int currentPage;
	private TextView text;
	private int itemsPerPage = 100;

	private int diff;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Starting at -1 makes setCurrentPage(0) below count as a change, so the range and label
		// get filled.
		this.currentPage = -1;
		// The launching intent must carry a "diff" extra.
		diff = this.getIntent().getExtras().getInt("diff");
		
		final LevelProvider levelProvider = LevelProvider.getInstance(getApplicationContext(), diff);
		
		setContentView(R.layout.levels);
		
		text = (TextView) this.findViewById(R.id.TextView01); 
		
		Button next = (Button) this.findViewById(R.id.next);
		Button prev = (Button) this.findViewById(R.id.prev);
		
		// One listener serves both buttons and tells them apart by view identity; setCurrentPage
		// clamps pages that run past either end.
		View.OnClickListener ocl = new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				if (v == next) {
					setCurrentPage(currentPage + 1);
				} else if (v == prev) {
					setCurrentPage(currentPage - 1);
				}
			}
		};
		
		prev.setOnClickListener(ocl);
		next.setOnClickListener(ocl);
		
		gridview = (GridView) findViewById(R.id.gridview);
		gridview.setColumnWidth(80);
		gridview.setAdapter(new LevelsAdapter(this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener () {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				
				// arg2 is the position within the page, so adding firstItem gives the level index.
				// The message names the previous level in 1-based numbers; for example, tapping
				// index 5, shown as "6", says "Complete level #5".
				if (levelProvider.canPlay(firstItem + arg2)) {
					play(firstItem + arg2);

				} else {
			    	   AlertDialog.Builder builder = new AlertDialog.Builder(Levels.this)
					     	.setTitle("Level locked")
					     	.setMessage("Complete level #" + (firstItem + arg2) + " first");
			    		   
			    	   builder.setIcon(R.drawable.icon);
			    	   builder.setPositiveButton("OK", null);
			    	   builder.show();
				}
			}
		});
		
		setCurrentPage(0);
		
		// The toast appears while level index 4 is still locked, that is, while locked is below 3.
		if (!levelProvider.canPlay(4)) {
			Toast toast = Toast.makeText(Levels.this, "Choose Level", Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private void setCurrentPage(int p) {

		LevelProvider levelProvider = LevelProvider.getInstance(getApplicationContext(), diff);
		
		// For example, with 250 levels, (250 - 1) / 100 = 2, so pages run from 0 to 2.
		p = Math.min(Math.max(0, p), (levelProvider.getNumberOfLevels() - 1) / itemsPerPage);
		
		if (p != currentPage) {
			currentPage = p;
			firstItem = currentPage * itemsPerPage;
			lastItem = firstItem + itemsPerPage - 1;
			
			// The last page can be short; for example, page 2 of 250 levels covers indices 200 to
			// 249 and reads "201 - 250".
			lastItem = Math.min(lastItem, levelProvider.getNumberOfLevels() - 1);
			
			gridview.invalidateViews();
			text.setText(new StringBuilder(String.valueOf(firstItem + 1))
				.append(" - ").append(lastItem + 1).toString());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on return, so levels unlocked in Game lose their dimming.
		gridview.invalidateViews();
	}

	private void play(int levelIndex) {
		Intent intent = new Intent(this, Game.class);
		intent.putExtra("levelIndex", levelIndex);
		intent.putExtra("diff", diff);
		startActivity(intent);
	}

	private class LevelsAdapter extends BaseAdapter {
		
		private Context context;
		
		
		public LevelsAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// The range is inclusive, so the count is the difference plus one.
			return lastItem - firstItem + 1;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LevelView levelView;
			
	        // Recycled views are reused; new cells are 80 by 96, matching the grid's column width
	        // of 80.
	        if (convertView == null) {
	        	levelView = new LevelView(context);
	        	levelView.setBackgroundColor(0xffffffaa);
	            levelView.setLayoutParams(new AbsListView.LayoutParams(80, 96));
	        } else {
	        	levelView = (LevelView) convertView;
	        }
	        
			LevelProvider levelProvider = LevelProvider.getInstance(getApplicationContext(), diff);
	        // Each bind reads a new Level for the cell's index from the provider.
	        levelView.level = levelProvider.getLevel(firstItem + position);
	        return levelView;
		}
	}
	
	private class LevelView extends View {

		public Level	level;
		
		public LevelView(Context context) {
			super(context);
		}
	
		@Override
		protected void onDraw(Canvas canvas) {
			
			// A block's x and y, plus each coordinate, give the grid cell to fill, using the
			// activity's shared paint.
			for (Block block : level.blocks) {
				paint.setColor(Imgs.colors[block.color]);
				for (Coordinate pos : block.coordinates) {
					int x = pos.x + block.x;
					int y = pos.y + block.y;
					canvas.drawRect(x * cellWidth, y * cellHeight, (x + 1) * cellWidth, (y + 1) * cellHeight, paint);
				}
			}
			
			paint.setColor(Color.BLACK);
			paint.setTextSize(12.0f);
			
			LevelProvider levelProvider = LevelProvider.getInstance(getApplicationContext(), diff);
			if (!levelProvider.canPlay(level.index)) {
				// dim levels that are still locked
				canvas.drawARGB(96, 0, 0, 0);
 		    }
			
			// The label is 1-based.
			canvas.drawText(Integer.toString(level.index + 1), 12, 12, paint);
		}
	}
}
