/*
 * Shows a scrolling ECG trace on Android. start() writes each incoming lead-0 sample into a ring
 * buffer, m_data, whose length is 5/4 of the screen width, and asks for a redraw every fifth
 * sample. onDraw() draws into a persistent off-screen bitmap through thecavas, so earlier trace
 * segments survive between frames, then paints a copy of that bitmap onto the view. Init() derives
 * a scale factor from the display size and fills origX/origY with pixel origins for twelve leads
 * in three layouts. mImageMode, advanced by ChangeMode(), picks the layout, and onDraw draws only
 * for mode 0, through DrawMode12.
 */
package com.elsano.blecg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;

public class EcgCollectView extends View {
	Context theContext;	
	/**
	 * Layout selector read by onDraw: 0 runs DrawMode12, and ChangeMode cycles it through 0, 1 and
	 * 2.
	 */
	private int mImageMode = 0;			// 12流程图
	public String m_FileName;
	private GestureDetector detector;	//触摸监测
	
	private int m_iDrawPosition = 1;	//包括模式预览和心电流程图
	private int m_iErasePosition;	
	
	int leadnumber = 8;
	/**
	 * Ring index of the newest sample, set by start() and used by the DrawMode methods as the end
	 * of the trace to draw.
	 */
	int pos = 0;
	
	private Paint paint;	//画心电图
	private Paint erasepaint;	//消除心电图
	private Paint gridpaint;	//绘制心电表格

	Canvas thecavas;
	private Bitmap mBufferBitmap;
	/**
	 * Per lead, four buffered sample values from which the baseline in m_iDelta is chosen.
	 */
	int m_iPosi[][];
	/**
	 * Per-lead baseline, subtracted from each sample before vertical scaling so the trace sits
	 * around the lead's origin.
	 */
	int m_iDelta[];
	short m_data[][];	//m_data[12][mWidth*5/4+2]
	Path m_path[];
	
	private int m_iPeriod;
	public int mWidth, mHeight;		// 屏幕宽度和一半高度
	private Handler mHandler;
	private Thread theThread;
	/**
	 * Field initializers run before the constructor body, so wm is already set when Init() reads
	 * the display size.
	 */
	WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

	/**
	 * Pixel origins indexed [layout][lead]: layout 0 is one stacked column, 1 is two columns of
	 * six, 2 is four columns of three.
	 */
	int	origX[][];
	int	origY[][];

	int curX;
	int curY;
	int prevX;
	int prevY;

	public EcgCollectView(Context theContext) {
		super(theContext);
		Init(theContext);
		paint = null;
		erasepaint = null;
		gridpaint = null;
	}

	public EcgCollectView(Context theContext, AttributeSet attrs) {
		super(theContext, attrs);
		Init(theContext);
		Paint mPaint = new Paint();
		mPaint.setColor(Color.GREEN);
		mPaint.setTextSize(36);
	}
	
	public void SetHandler(Handler aHandler)
	{
		mHandler = aHandler;
	}
	
	/**
	 * Must run before any drawing, because it sizes m_data and fills the origin tables that every
	 * DrawMode method indexes.
	 */
	private void Init(Context theContext) {
		//获得窗口属性
		mWidth = wm.getDefaultDisplay().getWidth();
		mHeight = wm.getDefaultDisplay().getHeight() / 2;
		
		this.theContext = theContext;
		mBufferBitmap = null;
		// Ring length is L = mWidth*5/4 plus two spare slots, e.g. 902 shorts per lead on a
		// 720-pixel-wide display (L = 900).
		m_data = new short[12][mWidth*5/4+2];
		m_iPosi = new int[12][4];
		m_iDelta = new int[12];
		origX = new int[3][12];
		origY = new int[3][12];
		m_path = new Path[12];
		int M1 = 40;
		int DTA = 50;
		int M2 = 55;
		int M = 45;

		// Screens at least 720 wide take the smaller of the horizontal and vertical ratios so
		// layouts fit both ways: 1080x1800 gives mHeight 900, mulH 1.5, mulV 1.406, so mMul =
		// 1.406.
		if (mWidth < 720) {
			mMul = 1.0f;
		}
		else {
			float mulH = mWidth / 720.0f;
			float mulV = mHeight / 640.0f;
			if (mulH>mulV) mMul = mulV;
			else mMul = mulH;
		}
		
		int Y_Distance[] = {M1, M, DTA, M2, 70};
		float D_mWidth = mWidth / 640.0f;
		float D_mHeight = mHeight / 720.0f;

		for(int i=0; i<Y_Distance.length; i++)
			Y_Distance[i] = (int) Math.floor(Y_Distance[i]*mHeight/640);

		System.out.println("EcgDrawView-------------->mWidth"+mWidth);
		System.out.println("EcgDrawView-------------->mHeight"+mHeight);
		
		// Example: mHeight 640 gives m_xOrg = floor(640/720*12) = 10, and mWidth 720 gives m_yOrg
		// = floor(720/640*160) = 180.
		int m_xOrg = (int)Math.floor(D_mHeight * 12);
		int m_yOrg = (int) Math.floor(D_mWidth *160);
		
		thecavas = new Canvas();
		for(int i=0; i<12; i++)
		{
			for(int j=0; j<mWidth*5/4+2; j++)
				m_data[i][j]=0;
			origX[0][i] = m_xOrg;
		}
		// Layout 0 origins accumulate downward; with mMul 1 they are 40, 95, 145, 200, 240, 295,
		// 350, 395, 450, 505, 560, 630.
		origY[0][0] = (int) (M1*mMul);
		origY[0][1] = origY[0][0]+ (int) (M2*mMul);
		origY[0][2] = origY[0][1]+ (int) (DTA*mMul);
		origY[0][3] = origY[0][2]+ (int) (M2*mMul);
		origY[0][4] = origY[0][3]+ (int) (M1*mMul);
		origY[0][5] = origY[0][4]+ (int) (M2*mMul);
		origY[0][6] = origY[0][5]+ (int) (M2*mMul);
		origY[0][7] = origY[0][6]+ (int) (M*mMul);
		origY[0][8] = origY[0][7]+ (int) (M2*mMul);
		origY[0][9] = origY[0][8]+ (int) (M2*mMul);
		origY[0][10] = origY[0][9]+(int) (M2*mMul);
		origY[0][11] = origY[0][10]+(int) (70*mMul);
		
		
		// Layout 1 puts leads 0 to 5 in a left column and leads 6 to 11 in a column 520*mMul
		// further right, with matching row offsets.
		for(int i=0; i<6; i++) {
			origX[1][i] = m_xOrg;
			
		} 
		for(int i=6; i<12; i++) {
			origX[1][i] = (int) (520*mMul)+m_xOrg;
			
		}
		origY[1][0] = (int) (60*mMul);
		origY[1][1] = origY[1][0] + (int) (100*mMul);
		origY[1][2] = origY[1][1] + (int) (100*mMul);
		origY[1][3] = origY[1][2] + (int) (100*mMul);
		origY[1][4] = origY[1][3] + (int) (100*mMul);
		origY[1][5] = origY[1][4] + (int) (140*mMul);
		origY[1][6] = (int) (60*mMul);
		origY[1][7] = origY[1][6] + (int) (100*mMul);
		origY[1][8] = origY[1][7] + (int) (100*mMul);
		origY[1][9] = origY[1][8] + (int) (100*mMul);
		origY[1][10] = origY[1][9] + (int) (100*mMul);
		origY[1][11] = origY[1][10] + (int) (140*mMul);
		// Layout 2 has four columns about 252*mMul apart, each holding three leads on rows at 100,
		// 300 and 500 (times mMul) below m_yOrg.
		origX[2][0] = origX[2][1] = origX[2][2] = m_xOrg;
		origX[2][3] = origX[2][4] = origX[2][5] =(int) (252*mMul)+m_xOrg+10;
		origX[2][6] = origX[2][7] = origX[2][8] =(int) (504*mMul)+m_xOrg+10;
		origX[2][9] = origX[2][10] = origX[2][11] =(int) (756*mMul)+m_xOrg+10;
		origY[2][0] = origY[2][3] = origY[2][6] = origY[2][9] =(int) (100*mMul)+m_yOrg;
		origY[2][1] = origY[2][4] = origY[2][7] = origY[2][10] =(int) (300*mMul)+m_yOrg;
		origY[2][2] = origY[2][5] = origY[2][8] = origY[2][11] =(int) (500*mMul)+m_yOrg;
	}	
	
	public void stop()
	{
		Log.i("EcgDrawer", "stop ");
	}
	
	/**
	 * Blocks the calling thread for about one second, and an interruption during the sleep is
	 * swallowed.
	 */
	public void reset()
	{
		Log.i("EcgDrawer", "reset enter");
		stop();		
		try {  
		    Thread.sleep(1000);  
        } catch (InterruptedException e) { }		
		Log.i("EcgDrawer", "reset leave");		
	}
	/**
	 * Folds the running sample counter i into the ring: with L = 900, i = 905 gives m = 1, so the
	 * sample lands in slot 5, pos becomes 5 and, since 5 is a multiple of 5, a redraw is posted.
	 */
	public int start(int i, int dataBuff)
    {
		int m = i/(mWidth*5/4);
		m_data[0][i-(mWidth*5/4*m)] = (short) dataBuff;
		pos = i-(mWidth*5/4*m);
		if (pos%5 == 0)
			 postInvalidate();
		return 0;
	}
	
    private final int moren_X = 80;
    private float mMul = 1.0f;
    public boolean m_GridFlag = false;
    public boolean m_FilterFlag = true;
    private boolean m_ThreadFlag=true;
    
    float oldDist;
    private int mode = 0;
    private int mPointStep = 1;
    
	@Override
	protected void onDraw(Canvas canvas) {
		// The buffer bitmap is created once and reused, so segments drawn in earlier frames stay
		// visible until they are erased or ChangeMode replaces the bitmap.
		if(mBufferBitmap == null)
        {
	        mBufferBitmap = Bitmap.createBitmap(mWidth , mHeight , Bitmap.Config.ARGB_8888);
        }
		// Rebinding is needed each frame because the end of onDraw leaves thecavas pointing at the
		// copied bitmap.
		thecavas.setBitmap(mBufferBitmap);
		
		if (paint == null)
			paint = new Paint();
		if (erasepaint == null)
			erasepaint = new Paint();
		if (gridpaint == null)
			gridpaint = new Paint();
		// 边界抗锯齿
		paint.setAntiAlias(true);
		erasepaint.setAntiAlias(true);
		gridpaint.setAntiAlias(true);
		
		// 设置画笔颜色
		erasepaint.setColor(Color.BLACK);
		gridpaint.setColor(Color.parseColor("#990033"));
		
		// 设置画笔风格
		erasepaint.setStyle(Paint.Style.STROKE);
		gridpaint.setStyle(Paint.Style.STROKE);
		
		// 设置画笔宽度
		erasepaint.setStrokeWidth(4);
		gridpaint.setStrokeWidth(1);
		
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);

		// Only mode 0 draws, and any other mode leaves the buffer as it is.
		switch( mImageMode )
		{
			case 0:
				DrawMode12( paint, erasepaint, thecavas );
				break;
			default:
				break;
		}
		
		// The screen receives a mutable copy of the buffer rather than the buffer itself.
		Bitmap tBitMap = mBufferBitmap.copy( Bitmap.Config.ARGB_8888, true );
        thecavas.setBitmap( tBitMap );
        paint.setColor(Color.BLUE);
        paint.setTextSize(24);
        canvas.drawBitmap(tBitMap, 0, 0, paint);
		super.onDraw(canvas);
	}

    
	/**
	 * Vertical lines every 80*mMul pixels from x = 2, and horizontal lines every 80*mMul from y =
	 * 10, since mMul cancels in the counts. A 720x640 area gives 9 and 8, so 10 vertical and 9
	 * horizontal lines.
	 */
	private void drawGrid(Canvas theCanvas, Paint thePaint) {
		float theHtimes, theVTimes;
		theHtimes = mWidth*mMul/(mMul*moren_X); 
		theVTimes = mHeight*mMul/(mMul*moren_X);
		int i;
		for(i=0; i<theHtimes+1; i++) {
			Path path = new Path();
			path.moveTo(2+((i*moren_X)*mMul), 0+10);
			path.lineTo(2+(i*moren_X)*mMul, theVTimes*moren_X*mMul+10);
			theCanvas.drawPath(path, thePaint);
		}
		for(i=0; i<theVTimes+1; i++) {
			Path path = new Path();
			path.moveTo(0+2, 10+((i*moren_X)*mMul));
			path.lineTo(theHtimes*moren_X*mMul, 10+(i*moren_X)*mMul);
			theCanvas.drawPath(path, thePaint);
		}
		
	}

	private void DrawMode12(Paint thePaint, Paint theErasePaint, Canvas theCanvas) {		
		int i = 0;
		int ilead = 0;
		
		Path path; 
		Path erasepath;
		int m_yFrom = 0;
		int m_yTo = 0;
		
		// Vertical scale in sample units per pixel: width 720 and mMul 1 give 720/97.6*0.25 ≈
		// 1.844, so a sample 100 above baseline is drawn about 54 pixels up.
		double m_yRate = (mWidth/97.6)*0.25 /mMul;
		int x_iSpeed = 1;
		// 0.8 pixels per sample makes one ring pass of L = mWidth*5/4 samples span exactly mWidth
		// pixels, e.g. 900*0.8 = 720.
		double dRate = x_iSpeed * (0.8);
		
		int theMaxPoi = pos;	//当前数据位置
		int MovePointer = mWidth*5/4;
		int PointerStep = 5;	//图像移动步长
		m_iDrawPosition = 1;
		// Each frame walks from slot 1 to pos with m_iDrawPosition equal to i, but the window
		// check below plots only the roughly 20 steps within 100 samples before pos. Older
		// segments are already in the buffer bitmap.
		for(i=1; i<theMaxPoi; i+=PointerStep)	//针对心电流程图
		{
			if(i > pos-100 && i < pos+100) {
				if(m_iDrawPosition == 1) {
					m_iErasePosition = 0;
				}
				else {
					// The erase position runs 50 samples ahead of the draw position and is wrapped
					// back into the ring length.
					m_iErasePosition = m_iDrawPosition + 50;
				}
				if(m_iErasePosition == MovePointer) {	//m_iErasePosition 擦除笔头
					m_iErasePosition = 0;
				}
				else if(m_iErasePosition > MovePointer) {
					m_iErasePosition = m_iErasePosition - MovePointer;
				}			
				// At a sweep's first draw position the baseline comes from the sweep's first ring
				// slots, 0 to 120.
				if(m_iDrawPosition % (MovePointer/x_iSpeed) == 1) {
					for(ilead=0; ilead<1; ilead++) {
				   		m_iPosi[ilead][0] = m_data[ilead][0];	//取每一帧开头的值
				   		m_iPosi[ilead][1] = m_data[ilead][/*10*4*/40];
				   		m_iPosi[ilead][2] = m_data[ilead][/*10*8*/80];
				   		m_iPosi[ilead][3] = m_data[ilead][/*10*12*/120];
				   		if(Math.abs(m_iPosi[ilead][0]-m_iPosi[ilead][1]) > 133) {
				   			m_iDelta[ilead] = (m_iPosi[ilead][2]+m_iPosi[ilead][3])/2;
				   		}
				   		else {
				   			m_iDelta[ilead] = (m_iPosi[ilead][0]+m_iPosi[ilead][1])/2;
				   		}
					}
				}			
				// 擦除当前绘制段所在的竖条区域
				erasepath = new Path();
				// A black 4-pixel stroke, slanted across the same 4-pixel step width as the new
				// segment, clears the old trace from y = mWidth up to 0 before the new segment is
				// drawn.
				erasepath.moveTo((int) (origX[0][6] + (m_iDrawPosition%(MovePointer/x_iSpeed))*dRate - 1), mWidth);
				erasepath.lineTo((int) (origX[0][6] + (m_iDrawPosition%(MovePointer/x_iSpeed)+PointerStep)*dRate - 1), 0);
				theCanvas.drawPath(erasepath, theErasePaint);
				   
				for(ilead=0; ilead<1; ilead++) {
					path = new Path();
					// Screen y grows downward, so samples above baseline go up from origY[0][6].
					// With the trace origin at 350 and the scale of 1.844, baseline+100 maps to y
					// = 296, and results above the top are clamped to 0.
					m_yFrom = (int) (origY[0][6]-(m_data[ilead][m_iDrawPosition-1]-m_iDelta[ilead])/m_yRate);
					if(m_yFrom < 0) {	//画布y=0即为消隐的界限
						m_yFrom = 0;
					}
					m_yTo = (int) (origY[0][6]-(m_data[ilead][m_iDrawPosition+PointerStep-1]-m_iDelta[ilead])/m_yRate);
					if(m_yTo < 0) {
						m_yTo = 0;
					}
					path.moveTo(origX[0][6]+(int)((m_iDrawPosition%(MovePointer/x_iSpeed))*dRate), m_yFrom);
					path.lineTo(origX[0][6]+(int)((m_iDrawPosition%(MovePointer/x_iSpeed)+PointerStep)*dRate), m_yTo);
					theCanvas.drawPath(path, thePaint);
				}
			}

			m_iDrawPosition+=PointerStep;						
			// On reaching the ring length the draw position returns to slot 1 and m_iPeriod
			// advances, cycling through 0 to 5.
			if(m_iDrawPosition >= MovePointer) {
				m_iDrawPosition = 1;
				if(m_iPeriod >= 5) m_iPeriod = 0;
				else m_iPeriod++;
			}				
		}
	}

	/**
	 * Plots all twelve leads in layout 1 over a 5000-sample pass split into two halves of 2500,
	 * each 2500*0.2 = 500 pixels wide. Drawing starts at the first slot of the half that holds
	 * pos, e.g. pos 2600 starts at 2501.
	 */
	private void DrawMode26(Paint thePaint, Paint theErasePaint, Canvas theCanvas) {		
		
		int i = 0;
		int iTemp = 0;
		
		int ilead = 0;
		Path path; 
		int m_yFrom = 0;
		int m_yTo = 0;
		
		double m_yRate = 10.245901639344263;
		double dRate = 0.2;
		
		int theMaxPoi=pos;
		int MovePointer=5000;
		int PointerStep=5;
		m_iDrawPosition=(pos/(MovePointer/2))*(MovePointer/2)+1;
		for(i=m_iDrawPosition; i<theMaxPoi; i+=PointerStep)
		{
			if(i > pos-100 && i < pos+100) {
				
				if(m_iDrawPosition == 1) {
					m_iErasePosition = 0;
				}
				else {
					m_iErasePosition = m_iDrawPosition + 50;
				}
				if(m_iErasePosition == MovePointer) {
					m_iErasePosition = 0;
				}
				else if(m_iErasePosition > MovePointer) {
					m_iErasePosition = m_iErasePosition - MovePointer;
				}
			
				
				if(m_iDrawPosition%(MovePointer/2) == 1) {
					for(ilead=0; ilead<12; ilead++) {
						// In the first half the baseline samples come from near the end of the
						// previous pass (slots 4945 down to 4825). Otherwise they come from 105 to
						// 225 samples before the current slot.
						if(i < (MovePointer/2)) {
							m_iPosi[ilead][0] = m_data[ilead][MovePointer-55];
							m_iPosi[ilead][1] = m_data[ilead][MovePointer-95];
							m_iPosi[ilead][2] = m_data[ilead][MovePointer-135];
							m_iPosi[ilead][3] = m_data[ilead][MovePointer-175];
						}
						else {
							m_iPosi[ilead][0] = m_data[ilead][i-105];
							m_iPosi[ilead][1] = m_data[ilead][i-145];
							m_iPosi[ilead][2] = m_data[ilead][i-185];
							m_iPosi[ilead][3] = m_data[ilead][i-225];
						}
						if(Math.abs(m_iPosi[ilead][0]-m_iPosi[ilead][1]) > 133) {
							m_iDelta[ilead] = (m_iPosi[ilead][2]+m_iPosi[ilead][3])/2;
						}
						else {
				   			m_iDelta[ilead] = (m_iPosi[ilead][0]+m_iPosi[ilead][1])/2;
				   		}
					}
				}
				for(ilead=0; ilead<12; ilead++) 
				{	
					path = new Path();
					m_yFrom = origY[1][ilead]-(int)((m_data[ilead][i-1]-m_iDelta[ilead])/m_yRate);
					if(m_yFrom < 0) {
						m_yFrom = 0;
					}
					m_yTo = origY[1][ilead]-(int)((m_data[ilead][i+PointerStep-1]-m_iDelta[ilead])/m_yRate);
					if(m_yTo < 0) {
						m_yTo = 0;
					}
					path.moveTo(origX[1][ilead]+(int)((i%(MovePointer/2))*dRate), m_yFrom);
					path.lineTo(origX[1][ilead]+(int)((i%(MovePointer/2)+PointerStep)*dRate), m_yTo);
					theCanvas.drawPath(path, thePaint);
				}
				// One path holds two vertical erase lines at the erase position, one in each
				// column, and is stroked once with the black paint.
				path = new Path();				
				iTemp = m_iErasePosition%(MovePointer/2);
				iTemp = (int) (origX[1][0] + iTemp*dRate);
				path.moveTo(iTemp, mWidth);
				path.lineTo(iTemp, 0);
				iTemp = m_iErasePosition%(MovePointer/2);
				iTemp = (int) (origX[1][6] + iTemp*dRate);
				path.moveTo(iTemp, mWidth);
				path.lineTo(iTemp, 0);
				theCanvas.drawPath(path, theErasePaint);
			}			

			m_iDrawPosition+=PointerStep;						
			if(m_iDrawPosition >= (MovePointer)) {
				m_iDrawPosition = 1;
				if(m_iPeriod >= 5) m_iPeriod = 0;
				else m_iPeriod++;
			}				
		}		
	}

	/**
	 * Same scheme as DrawMode26 for layout 2, but with quarters of 1250 samples, each 250 pixels
	 * wide, and erase lines in all four columns drawn before the baseline update and the traces.
	 */
	private void DrawMode34(Paint thePaint, Paint theErasePaint, Canvas theCanvas) {		
		
		int iTemp = 0;
		int i = 0;
		int ilead = 0;
		Path path; 
		Path erasepath;
		int m_yFrom = 0;
		int m_yTo = 0;
		
		double m_yRate = 10.245901639344263;
		double dRate = 0.2;
		
		int theMaxPoi=pos;
		int MovePointer=5000;
		int PointerStep=5;
		m_iDrawPosition=(pos/(MovePointer/4))*(MovePointer/4)+1;
		for(i=m_iDrawPosition; i<theMaxPoi; i+=PointerStep)
		{
			if(i > pos-100 && i < pos+100) {
			
				if(m_iDrawPosition == 1) {
					m_iErasePosition = 0;
				}
				else {
					m_iErasePosition = m_iDrawPosition + 50;
				}
				if(m_iErasePosition == MovePointer) {
					m_iErasePosition = 0;
				}
				else if(m_iErasePosition > MovePointer) {
					m_iErasePosition = m_iErasePosition - MovePointer;
				}				
				
				erasepath = new Path();			
				iTemp = m_iErasePosition%(MovePointer/4);
				iTemp = (int) (origX[2][0] + iTemp*dRate);
				erasepath.moveTo(iTemp, mWidth);
				erasepath.lineTo(iTemp, 0);
				iTemp = m_iErasePosition%(MovePointer/4);
				iTemp = (int) (origX[2][3] + iTemp*dRate);
				erasepath.moveTo(iTemp, mWidth);
				erasepath.lineTo(iTemp, 0);
				iTemp = m_iErasePosition%(MovePointer/4);
				iTemp = (int) (origX[2][6] + iTemp*dRate);
				erasepath.moveTo(iTemp, mWidth);
				erasepath.lineTo(iTemp, 0);
				iTemp = m_iErasePosition%(MovePointer/4);
				iTemp = (int) (origX[2][9] + iTemp*dRate);
				erasepath.moveTo(iTemp, mWidth);
				erasepath.lineTo(iTemp, 0);
				theCanvas.drawPath(erasepath, theErasePaint);
				
				if(m_iDrawPosition%(MovePointer/4) == 1) {
					//decrease the baseline shift
					for(ilead=0; ilead<12; ilead++)
					{
						if(i < (MovePointer/4)) {
							m_iPosi[ilead][0] = m_data[ilead][MovePointer-55];
							m_iPosi[ilead][1] = m_data[ilead][MovePointer-95];
							m_iPosi[ilead][2] = m_data[ilead][MovePointer-135];
							m_iPosi[ilead][3] = m_data[ilead][MovePointer-175];
						}
						else {
							m_iPosi[ilead][0] = m_data[ilead][i-105];
							m_iPosi[ilead][1] = m_data[ilead][i-145];
							m_iPosi[ilead][2] = m_data[ilead][i-185];
							m_iPosi[ilead][3] = m_data[ilead][i-225];
						}
						if(Math.abs(m_iPosi[ilead][0]-m_iPosi[ilead][1]) > 133) {
							m_iDelta[ilead] = (m_iPosi[ilead][2]+m_iPosi[ilead][3])/2;
						}
						else {
				   			m_iDelta[ilead] = (m_iPosi[ilead][0]+m_iPosi[ilead][1])/2;
				   		}
					}
				}
	
				
				
				for(ilead=0; ilead<12; ilead++) {
					path = new Path();
					m_yFrom = origY[2][ilead]-(int)((m_data[ilead][i-1]-m_iDelta[ilead]) / m_yRate);
					if(m_yFrom < 0) {
						m_yFrom = 0;
					}
					m_yTo = origY[2][ilead]-(int)((m_data[ilead][i+PointerStep-1]-m_iDelta[ilead]) / m_yRate);
					if(m_yTo < 0) {
						m_yTo = 0;
					}
					path.moveTo(origX[2][ilead]+(int)((i%(MovePointer/4))*dRate), m_yFrom);
					path.lineTo(origX[2][ilead]+(int)((i%(MovePointer/4)+PointerStep)*dRate), m_yTo);
					theCanvas.drawPath(path, thePaint);
				}
			}

			m_iDrawPosition+=PointerStep;						
			if(m_iDrawPosition >= (MovePointer)) {
				m_iDrawPosition = 1;
				if(m_iPeriod >= 5) m_iPeriod = 0;
				else m_iPeriod++;
			}				
		}		
	}
	
	/**
	 * Returns the new mode. The fresh blank bitmap discards everything drawn so far, so the next
	 * onDraw starts from an empty buffer.
	 */
	public int ChangeMode()
	{
		Log.i( "EcgCollectView", "ChangeMode" );
        mImageMode = ( mImageMode + 1 ) % 3;
		mBufferBitmap = Bitmap.createBitmap( mWidth, mHeight, Bitmap.Config.ARGB_8888 );
		return mImageMode;
	}
}
