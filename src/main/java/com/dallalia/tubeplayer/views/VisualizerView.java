/*
 * Draws a bar spectrum from FFT bytes by stacking pre-rendered fade tiles into columns, and blanks
 * itself when data stops arriving. updateVisualizer and updateVisualizerWithFft store the bytes,
 * stamp lastUpdate and invalidate. onDraw then turns each byte pair into a decibel height and
 * draws that many tiles from the bottom up. A handler poll, updateSee, runs every 300 ms and
 * erases the view once no data has come for that long. onSizeChanged must run before drawing,
 * because the tile size, column count and spacing all come from it.
 */
package com.dallalia.tubeplayer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.dallalia.tubeplayer.R;

public class VisualizerView extends View {
	
	 public VisualizerView(Context context) {
	        super(context);
	        init();
	    }

	    public VisualizerView(Context context, AttributeSet attrs){
	        super(context, attrs);
	        init();
	     
	    }

	    public VisualizerView(Context context, AttributeSet attrs, int defStyle){
	        super(context, attrs, defStyle);
	        init();
	       
	    }
	    
	    private byte[] mBytes;
	    private float[] mPoints;
	    private Rect mRect = new Rect();

	    private Paint mForePaint = new Paint();
	    private Paint mPaint;
	    private int no_of_colomuns;
	    private float changeFromLeft;
	    private float changeFromTop;      
	    private int images_drawn_starting_point;
	    /**
	     * Number of stacked rows per column, and also the number of fade tile images.
	     */
	    private final int IMAGES_LENTH = 19;
	    Bitmap mBmpArray[] = new Bitmap[IMAGES_LENTH+1];
	    private Bitmap peakBitmap;    
	    private Handler handler;
	    int wTilesize, hTilesize;
	    int max[] = new int[IMAGES_LENTH+15];
	    
	    int magnitudePoints[];
	    

	    int temp[]=new int[IMAGES_LENTH+13];
	    // clears the view when no new data has arrived for a while
	    final Runnable updateSee = new Runnable(){
	            public void run() {
	                try {
	                 
	                    // Resetting lastUpdate means another erase needs a further 300 ms without
	                    // data; the poll reschedules itself every 300 ms either way.
	                    if(System.currentTimeMillis() - lastUpdate > 300) {
	                        lastUpdate = System.currentTimeMillis();
	                        setErase();
	                        invalidate();
	                        handler.postDelayed(updateSee, 300);
	                    } else {
	                        handler.postDelayed(updateSee, 300);
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	        };
	        
private boolean bErase = false;
	        
	        /**
	         * The next onDraw clears once and returns, and the null data keeps later frames empty
	         * until new bytes arrive.
	         */
	        public void setErase()
	        {
	        	 bErase = true;
	        	 mBytes = null;
	        }
	        
	        private void init() {
	        	mBytes = null;

	        	mForePaint.setStrokeWidth(1f);
	        	mForePaint.setAntiAlias(true);
	        	mForePaint.setColor(Color.rgb(0, 128, 255));

	        	mPaint = new Paint();
	        	mPaint.setColor(Color.BLACK);
	        	mPaint.setStrokeWidth(5);

	        	setErase();
	        	// The handler runs updateSee on the looper of the thread that built the view.
	        	handler = new Handler();
	            handler.postDelayed(updateSee, 200);
	        }
	        
	         
	        // The clearing poll runs only while the view is attached.
	        @Override
	        protected void onAttachedToWindow() {
	            super.onAttachedToWindow();
	            // Removing first keeps a single poll pending, even though init has already posted
	            // one.
	            handler.removeCallbacks(updateSee);
	            handler.postDelayed(updateSee, 200);
	        }

	        @Override
	        protected void onDetachedFromWindow() {
	            handler.removeCallbacks(updateSee);
	            super.onDetachedFromWindow();
	        }

	        @Override
	        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	            super.onSizeChanged(w, h, oldw, oldh);
	            images_drawn_starting_point = h;
	            // With w=340 and h=208, tiles are 340/34=10 wide and (208-18)/19=10 high, giving
	            // 340/10=34 columns.
	            wTilesize=w/34;
	            hTilesize=(h-18)/(IMAGES_LENTH);
	            no_of_colomuns = w/wTilesize;
	            magnitudePoints = new int[no_of_colomuns];
	            // Columns step by one tile plus 3 px and rows by one tile plus 2.5 px, which
	            // leaves gaps between tiles.
	            changeFromLeft = wTilesize+3f;
	            changeFromTop = hTilesize+2.5f ;
	            
	        }
private long lastUpdate = 0;
	        
	        /**
	         * The bytes must hold at least two entries per column, because onDraw reads index
	         * i*2+1 for every column.
	         */
	        public void updateVisualizer(byte[] bytes) {
	            lastUpdate = System.currentTimeMillis();
	            mBytes = bytes;
	            invalidate();

	        }

	        @Override
	        protected void onDraw(Canvas canvas) {
	            super.onDraw(canvas);
	            // An erase frame draws nothing and consumes the flag.
	            if (bErase) {
	            	  bErase = false;
	            	  canvas.drawARGB(0, 0, 0, 0);
	            	  return;
	            }

	            canvas.getHeight();
	            canvas.getWidth();
	            
	            if (mBytes == null) {
	                return;
	            }
	            if (mPoints == null || mPoints.length < mBytes.length * 4) {
	                mPoints = new float[mBytes.length * 4];
	            }

	    		int i,j;
	            // Tiles are rebuilt each frame at the current tile size: slot 0 gets blue_fade_19
	            // and slot 18 gets blue_fade_1.
	            for(i=0;i<IMAGES_LENTH;i++) loadTile(i, getResources().getDrawable(fadeImages[0][i]));

	            int top_starting_point = 0;
	            int bottom_starting_point = 0;
	            int peak = 0;

				for(i = 0; i < no_of_colomuns; i++) {
					// Each pair is read as real and imaginary parts. For 3 and 4 the magnitude is
					// 25, 10*log10(25)=13.97 truncates to 13, and 13*8 gives a height of 104.
					byte rfk = mBytes[i*2];
					byte ifk = mBytes[i*2+1];
					float magnitude = (rfk*rfk + ifk*ifk);
					// A zero pair gives log10(0) = negative infinity, which the int cast clamps to
					// Integer.MIN_VALUE; multiplying by 8 wraps to 0, so the column still shows
					// its bottom tile.
					int dbValue = (int) (10*Math.log10(magnitude));
					double max = Math.round(dbValue * 8);
					try{
					magnitudePoints[i] = (int) max;
					}
					catch(Exception e){e.printStackTrace();}
				}
	          try {
	        	  
	        	  for(i=0;i<no_of_colomuns;i++)
				{
				    // Bars start one tile above the view's bottom edge and move up one changeFromTop per row.
				    int heightOfBitmap=images_drawn_starting_point-hTilesize;
				    // Row 0 uses slot 18 and each higher row uses the next lower slot, so row 18
				    // uses slot 0.
				    int animationTileIndex = IMAGES_LENTH - 1;
				    for(j = 0; j < IMAGES_LENTH; j++)
					{
						// Column i reads magnitudePoints[i]. A value of 160 gives 160/19=8, so
						// rows 0 to 8 are drawn (9 tiles).
						if(j>(magnitudePoints[peak]/IMAGES_LENTH))
					          {
					              // Rows that are not drawn still advance the height and the tile
					              // index, so the tiles above stay aligned with their rows.
					              heightOfBitmap=(int) (heightOfBitmap-changeFromTop);
					              --animationTileIndex;
					              continue;
					          }
					          canvas.drawBitmap(mBmpArray[animationTileIndex], top_starting_point, heightOfBitmap, mPaint);
					          --animationTileIndex;
					          heightOfBitmap=(int) (heightOfBitmap-changeFromTop);
					}
					peak++;
				    // The next column starts one tile width plus 3 px to the right.
				    bottom_starting_point=(int) (top_starting_point+changeFromLeft);
					top_starting_point=bottom_starting_point;
				}
	          }
	          catch(Exception e){
	        	  // Any exception ends drawing for the rest of this frame.
	        	  e.getMessage();
	          }
	          
	       }
	        
	        /**
	         * Renders the drawable into a new bitmap of the current tile size and stores it at
	         * slot key; if creation fails, for example at zero size before onSizeChanged, the slot
	         * keeps its old bitmap.
	         */
	        public void loadTile(int key, Drawable animationTile){
	        	Bitmap bmpTile = null;
	            try {
	                bmpTile = Bitmap.createBitmap(wTilesize, hTilesize, Bitmap.Config.ARGB_8888);
	                Canvas tempCanvas= new Canvas(bmpTile);
	                animationTile.setBounds(0, 0, wTilesize, hTilesize);
	                animationTile.draw(tempCanvas);
	                mBmpArray[key] = bmpTile;
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        /**
	         * Behaves exactly like updateVisualizer.
	         */
	        public void updateVisualizerWithFft(byte[] bytes) {
				lastUpdate = System.currentTimeMillis();
				mBytes = bytes;
				invalidate();
			}
	        
			
			
			
			/**
			 * Row 0 lists the fade drawables from 19 down to 1, and onDraw loads them into slots 0
			 * to 18 in that order.
			 */
			private final int[][] fadeImages = {
			       { 
						 	R.drawable.blue_fade_19,R.drawable.blue_fade_18,R.drawable.blue_fade_17,R.drawable.blue_fade_16,
					        R.drawable.blue_fade_15,R.drawable.blue_fade_14,R.drawable.blue_fade_13,R.drawable.blue_fade_12,
					        R.drawable.blue_fade_11,R.drawable.blue_fade_10,R.drawable.blue_fade_9,R.drawable.blue_fade_8,
					        R.drawable.blue_fade_7,R.drawable.blue_fade_6,R.drawable.blue_fade_5,R.drawable.blue_fade_4,
					        R.drawable.blue_fade_3,R.drawable.blue_fade_2,R.drawable.blue_fade_1, 
			       },
			};
}
