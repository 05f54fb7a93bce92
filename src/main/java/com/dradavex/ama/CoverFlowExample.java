/*
 * Reads a text asset of KEY=value lines into static, parallel lists of cover images, captions and
 * target URLs, and drops any entry that is incomplete or whose image asset cannot be opened. For
 * each remaining entry, ImageAdapter builds one tall bitmap. That bitmap stacks a caption, the
 * image scaled to a screen-derived size, and a flipped copy of its bottom third. The bitmaps are
 * shown in a CoverFlow whose spacing depends on the display size, and tapping a cover opens that
 * entry's URL with ACTION_VIEW. The activity and the adapter share state through static fields:
 * the lists, screen size, orientation, the fb/tw flags and the margins recomputed per cover.
 */
package com.dradavex.ama;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CoverFlowExample extends Activity {
	/**
	 * Index i of images, texts and urls describes the same cover once readGmgFile has cleaned
	 * them; being static, the lists outlive a single activity instance.
	 */
	public static ArrayList<String> images = new ArrayList<String>();
	public static ArrayList<String> urls = new ArrayList<String>();
	private static ArrayList<String> texts = new ArrayList<String>();
	/**
	 * Passed to Color.parseColor when the view is built; a BACKGROUND line overrides this default.
	 */
	public static String bkgColor = "#000000";
	/**
	 * Set only when an FB or TW line's value is exactly ON; either flag switches
	 * getReorientedWidth/Height to their fb/tw branch.
	 */
	public static boolean fb = false;
	public static boolean tw = false;
	/**
	 * Longer screen side over 480 in portrait, or width over 800 in landscape, e.g. 480x800
	 * portrait gives 800/480 ≈ 1.667.
	 */
	public static float ratio = 1;
	/**
	 * Recomputed for every cover in createReflectedImages and read by the drawing helpers, so
	 * those helpers must run after the margins are set for the current bitmap.
	 */
	public static int xMargin = 0;
	public static int yMargin = 0;
	public static int screen;
	public static int screenHeight;
	public static int screenWidth;
	/**
	 * Holds the display rotation with 3 folded into 1, so the helpers' switches only need cases 0,
	 * 1 and 2; any other value makes them draw nothing.
	 */
	public static int screenOrientation;
	
	/**
	 * Order matters: the lists must be filled before an ImageAdapter is constructed, because it
	 * sizes its array from images, and the screen fields must be set before createReflectedImages
	 * reads them.
	 */
	public void myOnCreate() 
	{
		// If the first line turns the feature OFF, the method returns with the lists empty and the
		// CoverFlow gets no covers.
		readGmgFile("#FFFFFF");

		screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		screenOrientation = this.getWindowManager().getDefaultDisplay().getOrientation();
		// the fourth rotation is landscape like the second, and is laid out the same
		if (screenOrientation == 3)
			screenOrientation = 1;
		if (screenHeight > screenWidth) {
			screen = screenHeight;
			ratio = ((float)screenHeight / (float)480);
			System.out.println("ratio = " + ratio);
		}
		else {
			screen = screenWidth;
			ratio = ((float)screenWidth / (float)800);
			System.out.println("ratio = " + ratio);
		}
		
		ImageAdapter myImageAdapter = new ImageAdapter(CoverFlowExample.this);
		myImageAdapter.createReflectedImages(getAssets(), "#FFFFFF");

		CoverFlow coverFlow = new CoverFlow(this);
		coverFlow.setAdapter(new ImageAdapter(this));
		coverFlow.setAdapter(myImageAdapter);

		// The exact 1024x600 test comes first because such a screen would also pass the >= 480x800
		// test; more negative spacing makes neighbouring covers overlap more.
		if((this.getWindowManager().getDefaultDisplay().getHeight() == 600 && this.getWindowManager().getDefaultDisplay().getWidth() == 1024) || 
				(this.getWindowManager().getDefaultDisplay().getHeight() == 1024 && this.getWindowManager().getDefaultDisplay().getWidth() == 600))
				coverFlow.setSpacing(-85);
		else if((this.getWindowManager().getDefaultDisplay().getHeight() >= 480 && this.getWindowManager().getDefaultDisplay().getWidth() >= 800) ||
				(this.getWindowManager().getDefaultDisplay().getHeight() >= 800 && this.getWindowManager().getDefaultDisplay().getWidth() >= 480))
				coverFlow.setSpacing(-70);
		else
			coverFlow.setSpacing(-40);
		coverFlow.setSelection(0, true);
		coverFlow.setBackgroundColor(Color.parseColor(bkgColor));
		// a tapped cover opens its game's page; urls keeps the covers' order
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match the cleaned urls list, whose entries are non-empty and carry a
				// scheme, so Uri.parse gets a full address.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(position))));
			}
		});

		setContentView(coverFlow);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags and requestWindowFeature must be applied before setContentView, which is
        // why the view is built afterwards in myOnCreate.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        this.myOnCreate();
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
    }
    
    @Override
	public void onPause() {
		super.onPause();
		System.gc();
    }
    
    @Override
	public void onResume() {
		super.onResume();
		System.gc();
    }
 
    /**
     * Each line's value is the text after its first '='; keys are matched with contains, and the
     * first branch whose whole condition holds handles the line.
     */
    private void readGmgFile(String defaultBkgColor)
    {
    	try {
    		BufferedReader reader = null;
    		reader = new BufferedReader(new InputStreamReader(getAssets().open("gmg.txt")));

    		// the first line switches the whole feature on or off
    		String mLine = reader.readLine();
		   // A missing first line makes mLine null and throws; the catch below prints it and
		   // cleanup still runs on whatever was read.
		   if(mLine.contains("GMG")){
				   String value = mLine.substring(mLine.indexOf("=")+1, mLine.length());
				   if(value.equals("OFF")) return;
		   }
    		mLine = reader.readLine();
    		while (mLine != null) {
    			// process line
    			if(!mLine.equals("")){
    			   if(mLine.contains("FB") && mLine.substring(mLine.indexOf("=")+1, mLine.length()).equals("ON")){
    				   fb = true;
    			   }
    			   else if(mLine.contains("TW") && mLine.substring(mLine.indexOf("=")+1, mLine.length()).equals("ON")){
    				   tw = true;
    			   }
    			   else if(mLine.contains("TEXT")){
    				   String value = mLine.substring(mLine.indexOf("=")+1);
    			   }	
    			   else if(mLine.contains("BACKGROUND")){
    				   bkgColor = mLine.substring(mLine.indexOf("=")+1);					   
    			   }
    			   else if(mLine.contains("AppUrl")){
    				   if(!urls.contains(mLine.substring(mLine.indexOf("=")+1))){
    					   urls.add(mLine.substring(mLine.indexOf("=")+1));
    					   if(!urls.get(urls.size()-1).contains("://"))        						
    						   urls.set(urls.size()-1, "http://"+urls.get(urls.size()-1));
    				   }
    				   else urls.add("");
    			   }
    			   else if(mLine.contains("AppText")){
    				   texts.add(mLine.substring(mLine.indexOf("=")+1));
    			   }
    			   else if(mLine.contains("AppImage")){
    				   // A repeated image path also adds "" to keep positions aligned; that entry
    				   // is dropped in the cleanup loop.
    				   if(!images.contains(mLine.substring(mLine.indexOf("=")+1)))
    					   images.add(mLine.substring(mLine.indexOf("=")+1));
    				   else images.add("");
    			   }
    			}

    			mLine = reader.readLine();
    		}
    		reader.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	// drop entries that are incomplete (an image without its text or URL line too) or whose
    	// image asset cannot be opened
    	while (texts.size() < images.size()) texts.add("");
    	while (urls.size() < images.size()) urls.add("");
    	// Removing index o shifts the next entry into o, so o-- makes it be checked again; e.g.
    	// images [a, "", c] removes index 1, then checks c at index 1.
    	for(int o=0;o<images.size();o++)
        	try{
        		if(texts.get(o).equals("") || images.get(o).equals("") || 
        				urls.get(o).equals("") || getAssets().open(images.get(o)) == null){
        			texts.remove(o);
        			images.remove(o);
        			urls.remove(o);
        			o--;
        		}
        	} catch (IOException e) {
        		texts.remove(o);
    			images.remove(o);
    			urls.remove(o);
    			o--;
        	}
    }

    /**
     * Hands out ImageViews built in advance; createReflectedImages must run before getView, or the
     * returned slots are null.
     */
    public static class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		     private Context mContext;

		     private ImageView[] mImages;

		     public ImageAdapter(Context c) {
		         mContext = c;
		         // Array length is fixed from images.size() at construction and does not follow
		         // later list changes.
		         mImages = new ImageView[images.size()];
		     }

		     
		     /**
		      * Returns the caption wrap width in characters for specific resolutions, 0 otherwise;
		      * with 0, getIndex returns -1 and captions are never split.
		      */
		     protected int getTextLengthFromScreenSize(){
		    	 int maxSize = 0;
		 		if((screenHeight == 1024 && screenWidth == 600) || 
		 				(screenHeight == 600 && screenWidth == 1024))
		 			maxSize = 30;
		 		else if(screenWidth == 240 && (screenHeight == 320 || screenHeight == 400 || screenHeight == 432)){
		 			maxSize = 10;
		 		}
		 		else if((screenWidth == 320 ||  screenWidth == 400 || screenWidth == 432) && screenHeight == 240)
		 		{
		 			maxSize = 15;
		 		}
		 		else if(screenWidth == 320 && screenHeight == 480)
		 		{
		 			maxSize = 17;
		 		}
		 		else if((screenWidth == 480 && screenHeight == 320) || (screenWidth == 480 && screenHeight >= 800)){
		 			maxSize = 25;
		 		}
		 		else if(screenWidth >= 800 && screenHeight == 480){
		 			maxSize = 30;
		 		}
		 		else{
		 			maxSize = 0;
		 		}
		     
		 return maxSize;
		     }
		     
		     
		     /**
		      * Halves per step from the centre: offset 0 gives 1, ±1 gives 0.5, ±2 gives 0.25.
		      */
		     public float getScale(boolean focused, int offset) {
		          return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		     }
		     
		     @Override
		     public int getCount() {
		         return images.size();
		     }
		     @Override
		     public Object getItem(int position) {
		         return position;
		     }
		     @Override
		     public long getItemId(int position) {
		         return position;
		     }
		     
		     @Override
		     public View getView(int position, View convertView, ViewGroup parent) {
		          // Wraps any position into the array, e.g. 5 images and position 7 gives slot 2;
		          // Math.abs handles negative positions.
		          int index = Math.abs(position) % images.size();
		    	  return mImages[index];
		     }

		     /**
		      * Decodes and scales each image, composes caption, image and reflection on one
		      * canvas, and wraps the result in an ImageView. An IOException skips that image, and
		      * index advances only on success, so views stay packed at the front of mImages.
		      */
		     public boolean createReflectedImages(AssetManager assetMgr, String color) {
		         //The gap we want between the reflection and the original image
		         final int reflectionGap = 5;
		        
		         System.out.println("createReflectedImages");
		 		 int maxSize = getTextLengthFromScreenSize();			 
		         
		         int index = 0;
		         for(int i = 0; i < images.size(); i++) {
			         try{
			        	 BufferedInputStream bufferedInputStream = new BufferedInputStream(assetMgr.open(images.get(i)));
			        	 Bitmap originalImage = BitmapFactory.decodeStream(bufferedInputStream);
			        	 
			 		    // Example: 480x800 portrait, orientation 0, no fb/tw: the target is
			 		    // 320x800, so a 200x400 image gets scaleWidth 1.6 and scaleHeight 2.0.
			 		    float scaleWidth = ((float) this.getReorientedWidth(screenWidth,screenHeight)) / originalImage.getWidth();
			 			float scaleHeight = ((float) this.getReorientedHeight(screenWidth,screenHeight)) / originalImage.getHeight();
			 			// CREATE A MATRIX FOR THE MANIPULATION
			 			Matrix matrix = new Matrix();
			 			// RESIZE THE BIT MAP
			 			matrix.postScale(scaleWidth, scaleHeight);
			 			
			 			// "RECREATE" THE NEW BITMAP
			 		    Bitmap originalImageBitmap = Bitmap.createBitmap(
			 		    		originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);			            
			 		    bufferedInputStream.close();
			        	 
			            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "comic.ttf");  
			 
			            //This will not scale but will flip on the Y axis
			            final Matrix matrixRef = new Matrix();
			            matrixRef.preScale(1.0f, -1.0f);
			            	
			            //Create a Bitmap with the flip matrix applied to it.
			            //We only want the bottom third of the image.
			            int width = originalImageBitmap.getWidth();
			            int height = originalImageBitmap.getHeight();
			            // Absolute gap between screen and scaled image: 480x800 with a 320x800
			            // image gives xMargin 160 and yMargin 0.
			            xMargin = Math.abs(screenWidth - originalImageBitmap.getWidth());
			            yMargin = Math.abs(screenHeight - originalImageBitmap.getHeight());
			            // Integer division picks the bottom third: height 800 starts at row 532
			            // and takes 266 rows, flipped vertically by matrixRef.
			            Bitmap reflectionImage = Bitmap.createBitmap(originalImageBitmap, 0, 2*(height/3), width, height/3, matrixRef, false);
			 
			            Paint paint = new Paint();
				        paint.setStyle(Style.FILL_AND_STROKE);
				        paint.setTypeface(tf);
				        setDefaultPaintTextSize(paint);
				        paint.setTextAlign(Align.LEFT);
				        paint.setColor(Color.parseColor(color));
				        
			            //Create a new bitmap with same width but taller to fit reflection
			            Bitmap bitmapWithReflection = Bitmap.createBitmap(width 
			              , (int)(height*2+(paint.getTextSize()*4))+(xMargin+yMargin)/2, Config.ARGB_8888);
			 
			            Canvas canvasRef = new Canvas(bitmapWithReflection);
			            
			            // getIndex finds the wrap point and splitText inserts at most one newline
			            // there.
			            String text = splitText(texts.get(i),maxSize,getIndex(texts.get(i),maxSize));
			            
			            // A newline index of -1 means the caption stayed on one line.
			            int charIndex = text.indexOf("\n");
			            
			            if(charIndex == -1){
			            	canvasDrawSingleLineText(canvasRef,originalImageBitmap,text,charIndex,paint,reflectionGap);
			            }
			            else{
			            	canvasDrawMultiLineText(canvasRef,originalImageBitmap,text,charIndex,paint,reflectionGap);
			            }
			            
			            canvasDrawOriginalImageBitmap(canvasRef,originalImageBitmap,paint.getTextSize());  

			            //Draw in the reflection
			            canvasDrawReflectedImageBitmap(canvasRef,reflectionImage,paint.getTextSize(),xMargin+yMargin,height,reflectionGap);
			 
			            Paint defaultPaint = new Paint();
			            defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			            
			            ImageView imageView = new ImageView(mContext);
			            imageView.setImageBitmap(bitmapWithReflection);
			            // Layout size is the scaled image, not the taller composite; MATRIX scale
			            // type draws the bitmap at its own size from the top-left.
			            imageView.setLayoutParams(
			              new CoverFlow.LayoutParams(originalImageBitmap.getWidth(), originalImageBitmap.getHeight()));
			            imageView.setScaleType(ScaleType.MATRIX);
			            
			            mImages[index++] = imageView;
			            
			          }
			          catch(IOException e) {
			            e.printStackTrace();
			          }
			        }
			  
			        return true;
			    }
		     
		    protected void canvasDrawReflectedImageBitmap(Canvas canvas,
					Bitmap reflectedImage, float textSize, int xAndYMarginsSum,
					int height, int gap) {
				// The y offset is margins + k*textSize + 15 + height + gap, with k 10, 4 or 5. For
				// orientation 0 with margins 160, text 25, height 800 and gap 5: 160+250+15+800+5
				// = 1230, i.e. 20 rows below where the image ends at 1210.
				switch(screenOrientation) {
					case 0:
						canvas.drawBitmap(reflectedImage,0,xAndYMarginsSum+10.0f*textSize+15+height+gap,null);
						break;
					case 1:
						canvas.drawBitmap(reflectedImage,0,xAndYMarginsSum+4.0f*textSize+15+height+gap,null);
						break;
					case 2:
						canvas.drawBitmap(reflectedImage,0,xAndYMarginsSum+5.0f*textSize+15+height+gap,null);						
						break;				
				}
				
			}
		     
			/**
			 * Last space within the first maxSize characters, e.g. maxSize 25 and spaces at 12 and
			 * 20 give 20; -1 when the text fits or has no such space.
			 */
			private int getIndex(String text,int maxSize){
		    	if(text.length() > maxSize){
		    		return text.substring(0, maxSize).lastIndexOf(" ");
		    	}
		    	else return -1;
		    }
			
			/**
			 * Replaces the space at pos with a newline only if pos is at least a quarter of the
			 * length: a 40-character caption splits at 20 but not at 5.
			 */
			private String splitText(String text, int maxSize,int pos){
				String editedText = text;
				String splittedText = "";
				
				if(text.length() > maxSize){
					if(text.length() >= maxSize){
						if(pos >= (text.length()/4) && pos != -1){
						splittedText = text.substring(0,pos)+"\n";
						splittedText = splittedText + text.substring(pos+1);
						editedText = splittedText;
						}
					}
				}
				
				if(!splittedText.equals(""))
					editedText = splittedText;
				return editedText;
			}

			/**
			 * pos is the newline's index; pos+1 skips it, so each half is drawn without the break
			 * character on its own baseline.
			 */
			protected void canvasDrawMultiLineText(Canvas canvas,
					Bitmap originalImage, String text, int pos, Paint paint, int gap) {
				switch(screenOrientation) {
					case 0:						
						canvas.drawText(text,0,pos,gap+5,(xMargin+yMargin)+paint.getTextSize()*6.0f,paint);
						canvas.drawText(text,pos+1,text.length(),gap+5,(xMargin+yMargin)+paint.getTextSize()*7.0f,paint);
						break;
					case 1:
						canvas.drawText(text,0,pos,gap+5,(xMargin+yMargin)+paint.getTextSize(),paint);
						canvas.drawText(text,pos+1,text.length(),gap+5,(xMargin+yMargin)+paint.getTextSize()*3.0f,paint);
						break;
					case 2:
						// Each margin is halved with integer division before summing in this
						// orientation.
						canvas.drawText(text,0,pos,gap+5,(xMargin/2+yMargin/2)+paint.getTextSize()*3.0f,paint);
						canvas.drawText(text,pos+1,text.length(),gap+5,(xMargin/2+yMargin/2)+paint.getTextSize()*5.0f,paint);
						break;
				}
			}

			/**
			 * The image top is the margin sum plus 10, 4 or 2 text heights, leaving room for the
			 * caption above it.
			 */
			protected void canvasDrawOriginalImageBitmap(Canvas canvas,
					Bitmap originalImage, float textSize) {
				switch(screenOrientation) {
					case 0:
						canvas.drawBitmap(originalImage,0,(xMargin+yMargin)+10.0f*textSize,null);
						break;
					case 1:
						canvas.drawBitmap(originalImage,0,(xMargin+yMargin)+4.0f*textSize,null);
						break;
					case 2:
						canvas.drawBitmap(originalImage,0,(xMargin+yMargin)+2.0f*textSize,null);
						break;				
				}
			}

			protected void canvasDrawSingleLineText(Canvas canvas,
					Bitmap originalImage, String text, int pos, Paint paint, int gap) {			
				switch(screenOrientation) {
					case 0:
						canvas.drawText(text,0,text.length(),gap+5,(xMargin+yMargin)+paint.getTextSize()*7.0f,paint);
						break;
					case 1:
						canvas.drawText(text,0,text.length(),gap+5,(xMargin+yMargin)+paint.getTextSize()*2.0f,paint);
						break;
					case 2:
						// In orientation 2 the single line's baseline sits at the margin sum
						// alone.
						canvas.drawText(text,0,text.length(),gap+5,(xMargin+yMargin),paint);
						break;
				}				
				
			}

			/**
			 * Two thirds of the width for orientations 0 and 1 and two thirds of the height for 2,
			 * in both branches; e.g. width 480 gives 320.
			 */
			protected int getReorientedWidth(int width, int height) {
				int reOrientedWidth = 0;
				if(fb || tw) {
					switch(screenOrientation) {
						case 0:
						case 1:
							reOrientedWidth = width*2/3;
							break;
						case 2:
							reOrientedWidth = height*2/3;
							break;
					}
				}
				else {
					switch(screenOrientation) {
						case 0:
							reOrientedWidth = width*2/3;
							break;
						case 1:
							reOrientedWidth = width*2/3;
							break;
						case 2:
							reOrientedWidth = height*2/3;
							break;				
					}
				}
				return reOrientedWidth;
			}

			/**
			 * Full height except orientation 1 without fb/tw, which gives 4/3 of it: 480 becomes
			 * 640.
			 */
			protected int getReorientedHeight(int width, int height) {
				int reOrientedHeight = 0;
				if(fb || tw) {
					switch(screenOrientation) {
						case 0:
						case 1:
						case 2:
							reOrientedHeight = height;
							break;
					}
				}
				else {
					switch(screenOrientation) {
						case 0:
							reOrientedHeight = height;
							break;
						case 1:
							reOrientedHeight = height*4/3;
							break;
						case 2:
							reOrientedHeight = height;
							break;			
					}
				}				
				return reOrientedHeight;
			}

			/**
			 * 25, 25 or 30 on screens of at least 800x480 either way; 18, 18 or 24 on smaller
			 * ones, by orientation.
			 */
			protected void setDefaultPaintTextSize(Paint paint) {
				if((screenWidth >= 800 && screenHeight >= 480) || (screenWidth >= 480 && screenHeight >= 800)) {
					switch(screenOrientation) {
						case 0:
							paint.setTextSize(25);
							break;
						case 1:
							paint.setTextSize(25);
							break;
						case 2:
							paint.setTextSize(30);
							break;				
					}
				}
				else {
					switch(screenOrientation) {
						case 0:
							paint.setTextSize(18);
							break;
						case 1:
							paint.setTextSize(18);
							break;
						case 2:
							paint.setTextSize(24);
							break;				
					}
				}
				
			}
		}
}
