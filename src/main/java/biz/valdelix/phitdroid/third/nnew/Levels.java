/*
 * Shows a paged grid of level thumbnails, 100 per page, for the difficulty passed as the "diff"
 * extra. onCreate scales the cell size by the display density and wires prev/next to
 * setCurrentPage. A grid click either starts the Game activity or shows a locked dialog.
 * setCurrentPage sets firstItem and lastItem, which the adapter reads for its count and positions;
 * each cell is a LevelView that draws a freshly built Level with its stored shifts and dims levels
 * that cannot be played yet. Every lookup goes through LevelProvider.getInstance, so all of them
 * share the cached provider.
 */
package biz.valdelix.phitdroid.third.nnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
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

import biz.valdelix.phitdroid.third.R;
import biz.valdelix.phitdroid.third.nnew.model.Block;
import biz.valdelix.phitdroid.third.nnew.model.Coordinate;
import biz.valdelix.phitdroid.third.nnew.model.Level;
import biz.valdelix.phitdroid.third.nnew.model.Model;

public class Levels extends Activity {
    /**
     * Pixel size of one board cell, static and overwritten in onCreate with 8 times the density
     * factor (12 at factor 1.5). h is set equal to w, and drawing uses w on both axes.
     */
    private static int w = 8;
    private static int h = 8;
    private Paint paint = new Paint();
    private GridView gridview;       
    /**
     * firstItem and lastItem are the level indices of the current page's first and last cells,
     * inclusive; grid position p shows level firstItem + p.
     */
    private int firstItem;
    private int lastItem;
    private int itemsPerPage = 100;
    private TextView text;
    private int currentPage;
    private int diff;
    
    /** Called when the activity is first created. */
    protected @Override void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // -1 matches no real page, so the setCurrentPage(0) call below always takes effect.
        currentPage = -1;
        // getExtras() returns null when the starting intent has no extras, so this activity must
        // be started with a "diff" int.
        diff = getIntent().getExtras().getInt("diff");
        
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();        
        
        w = (int)(8 * App.instance.densityFactor);
        h = w;

        Imgs imgs = App.instance.imgs;
        Log.e("", "WH = " + d.getWidth() + d.getHeight());
        imgs.init2(diff);
        
        final LevelProvider levelProvider = LevelProvider.getInstance(
                getApplicationContext(), diff);
        
        setContentView(R.layout.levels);        
        text = (TextView)findViewById(R.id.TextView01);
        
        final Button prev = (Button)findViewById(R.id.prev);
        final Button next = (Button)findViewById(R.id.next);
        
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
        // Column width equals one thumbnail's width: board width in cells times w.
        gridview.setColumnWidth(Model.BOARD_WIDTH * w);
        gridview.setAdapter(new LevelsAdapter(this));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (levelProvider.canPlay(firstItem + position)) {
                    play(firstItem + position);
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(Levels.this)
                    .setTitle("Level locked")
                    .setMessage("Complete level #" + (firstItem + position) + " first");
                    b.setIcon(R.drawable.icon);
                    b.setPositiveButton("OK", null);
                    b.show();
                }
            }
            
        });
        setCurrentPage(0);
        // canPlay(4) stays false while locked is below 3, i.e. until four levels are completed.
        if (!levelProvider.canPlay(4)) {
            Toast t = Toast.makeText(this, "Choose Level", Toast.LENGTH_SHORT);
            t.show();
        }
    }
    
    /**
     * Clamps the page to 0..(count-1)/100. With 250 levels, pages run from 0 to 2, and page 2
     * covers indices 200..249, labelled "201 - 250". prev on page 0 or next on the last page
     * clamps to the current page and so changes nothing.
     */
    private void setCurrentPage(int page) {
        LevelProvider levelProvider = LevelProvider.getInstance(
                getApplicationContext(), diff);
        int pp = Math.min(Math.max(0, page), (levelProvider.getNumberOfLevels() - 1) / itemsPerPage);
        if (pp != currentPage) {
            currentPage = pp;
            firstItem = currentPage * itemsPerPage;
            lastItem = firstItem + itemsPerPage - 1;
            lastItem = Math.min(lastItem, levelProvider.getNumberOfLevels() - 1);
            // Redraws the grid so every cell rebinds to the new firstItem.
            gridview.invalidateViews();
            text.setText(firstItem + 1 + " - " + (lastItem + 1));
        }
    }

    /**
     * Rebinds all cells on return from Game, so new unlock state and saved shifts appear.
     */
    protected void onResume() {
        super.onResume();
        gridview.invalidateViews();
    }
    
    private void play(int levelIndex) {
        Intent i = new Intent(this, Game.class);
        i.putExtra("levelIndex", levelIndex);
        i.putExtra("diff", diff);
        startActivity(i);
    }
    
    /**
     * Draws one thumbnail: each block cell becomes a w-sized square at its coordinate plus the
     * block's shift, in the block's colour.
     */
    private class LevelView extends View {
        public Level level;
        
        public LevelView(Context context) {
            super(context);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            for (Block block : level.blocks) {
                paint.setColor(Imgs.colors[block.color]);

                for(Coordinate c : block.coordinates) {
                    int px = c.x + block.x;
                    int py = c.y + block.y;                    
                    
                    canvas.drawRect(w * px, w * py, w * (px + 1), w * (py + 1), paint);
                }    
            }
            paint.setColor(Color.BLACK);                   
            
            paint.setTextSize(14 * App.instance.densityFactor);
            paint.setAntiAlias(true);
            
            LevelProvider levelProvider = LevelProvider.getInstance(
                    Levels.this.getApplicationContext(), diff);            
            
            // Translucent black overlay for a level that canPlay rejects.
            if (!levelProvider.canPlay(level.index)) {
                canvas.drawARGB(96, 0, 0, 0);
            }
            paint.setAntiAlias(true);
            
            canvas.drawText(Integer.toString(level.index + 1), 
            12 * App.instance.densityFactor, 12 * App.instance.densityFactor, paint);
            paint.setAntiAlias(false);
        }
        
    }

    private class LevelsAdapter extends BaseAdapter {
        private Context c;

        public LevelsAdapter(Context c) {
            this.c = c;
        }

        /**
         * With no levels, lastItem becomes -1 on page 0, so the count is 0.
         */
        public int getCount() {
            return lastItem - firstItem + 1;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
        
        
        /**
         * Reuses a recycled LevelView when one is given, but always builds a new Level for the
         * position, so each bind re-reads the blob and the in-memory shifts.
         */
        public View getView(int position, View convertView, ViewGroup parent) {            
            LevelView l;
            if (convertView == null) {
                l = new LevelView(c);
                l.setBackgroundColor(0xFFFFFFAA);
                l.setLayoutParams(new AbsListView.LayoutParams(
                    Model.BOARD_WIDTH * w, Model.BOARD_HEIGHT * h));
            } else {
                l = (LevelView) convertView;
            }
            
            LevelProvider levelProvider = LevelProvider.getInstance(
                    Levels.this.getApplicationContext(), diff);
            
            l.level = levelProvider.getLevel(firstItem + position);
            return l;
        }
    }
}
