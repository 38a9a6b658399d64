/*
 * Plots a live sweep of ECG samples onto an offscreen bitmap that persists between frames, so each
 * frame adds only the newest trace segments on top of earlier ones. Init sizes the sample buffer
 * and computes per-lead origins for three layouts from the display size. start stores each
 * incoming sample into a circular slot of lead 0 and schedules a redraw. onDraw then picks a
 * drawing routine by mImageMode. The draw routines share m_data, pos, m_iDrawPosition and the
 * per-lead baselines, so samples must arrive through start before a frame can show anything.
 */
package com.elsano.brimedex;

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

public class EcgCollectView extends View
{
	int curX;
	int curY;// 当前坐标
	/**
	 * Indexed [layout][lead]: row 0 holds the stacked single-column layout, row 1 the two-column
	 * layout, row 2 the four-column grid.
	 */
	int[][] origX;
	int[][] origY;// 坐标原点
	int prevX;
	int prevY;// 前一坐标
	/**
	 * One row per lead, each holding one sweep of mWidth*5/4 samples plus two spare slots; only
	 * row 0 is written by start.
	 */
	short[][] m_data;
	Path[] m_path;
	Context theContext;
	Canvas thecavas;

	private int m_iErasePosition;
	private int m_iDrawPosition = 1;
	private int m_iPeriod;
	/**
	 * Four probe samples per lead, used to pick a baseline whenever a sweep or column restarts.
	 */
	int[][] m_iPosi;
	/**
	 * Baseline per lead; it is subtracted from every sample before vertical scaling, so the trace
	 * centres on the lead's origin row.
	 */
	int[] m_iDelta;
	int leadnumber = 8;
    /**
     * Slot most recently written by start; the draw loops stop just before it and draw only the
     * segments within 100 samples of it.
     */
    int pos = 0;
    public String m_FileName;
	public boolean m_GridFlag = false;
	public boolean m_FilterFlag = true;

	private boolean m_ThreadFlag = true;
	public int mWidth;
	public int mHeight;
	private int mImageMode = 0;
	private Bitmap mBufferBitmap;
	private Thread theThread;
	private Handler mHandler;
	
	/**
	 * Field initializers run after super() returns, so getContext() is already set here, and Init
	 * can read the display size through wm.
	 */
	WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	private GestureDetector detector;
	
	private int mode = 0;
	
	private int mPointStep = 1;
	
	float oldDist;
	
	private float mMul = 1.f;
	

	public EcgCollectView(Context context)
	{
		super(context);
		Init(context);
	}

	public EcgCollectView(Context context, AttributeSet attrset)
	{
		super(context,attrset);
		Init(context);
		Paint mPaint = new Paint();
		mPaint.setColor(Color.GREEN);
	    mPaint.setTextSize(36);
	}
	
	public void SetHandler(Handler aHandler)
	{
		mHandler = aHandler;
	}

	private void Init(Context context)
	{
		float D_mWidth;
		float D_mHeight;        //两个屏幕的比例系数
		mWidth = wm.getDefaultDisplay().getWidth();
		// Only half the display height is used, so the bitmap and all scale factors refer to the
		// upper half.
		mHeight = wm.getDefaultDisplay().getHeight()/2;
		theContext = context;
		mBufferBitmap = null;
		// With mWidth 720 a sweep is 900 samples, and at the 0.8 px step in DrawMode12 it spans
		// exactly 720 px, the full width.
		m_data = new short[12][mWidth * 5/ 4 + 2];
		m_iPosi = new int[12][4];
		m_iDelta = new int[12];
		origX = new int[3][12];
		origY = new int[3][12];
		m_path = new Path[12];
		if(mWidth < 720)
		{
			mMul = 1.f;
		} else {
			// A 1440x2560 display gives mHeight 1280, mulH 2, mulV 2 and mMul 2. The
			// smaller factor is kept so the layout fits both ways.
			float mulH = mWidth/720.0f;
			float mulV = mHeight/640.0f;
			if(mulH > mulV) mMul = mulV; else mMul = mulH;
		}
		// Row gaps in pixels at a 640 px reference height.
		int[] Y_Distance = {40,45,50,55,70};
		int m;
		int m_xOrg;
		int m_yOrg;
		D_mWidth = (float) mWidth / 640;
		D_mHeight = (float) mHeight / 720;
		for (m = 0; m < Y_Distance.length; m++)
		{
			// The multiply and divide are done in int arithmetic before floor, so 55 at mHeight
			// 1280 gives 110 and fractions are dropped.
			Y_Distance[m] = (int) Math.floor(Y_Distance[m] * mHeight / 640);

		}
		System.out.println("EcgDrawView-------------->mWidth" + mWidth);
		System.out.println("EcgDrawView-------------->mHeight" + mHeight);
		// The x origin scales with the height ratio and the y origin with the width ratio, as
		// written; at 720x640 this gives m_xOrg 10 and m_yOrg 180.
		m_xOrg = (int) Math.floor(12 * D_mHeight);
		m_yOrg = (int) Math.floor(160 * D_mWidth);
		thecavas = new Canvas();


		for (int lead = 0; lead < 12; lead++)// 初始化坐标
		{
			for (int i = 0; i < mWidth * 5 / 4 + 2; i++)
			{
				m_data[lead][i] = 0;
			}
			origX[0][lead] = m_xOrg;
		}
		// 12导联坐标
		origY[0][0] = (int)(40 * mMul); // 1行
		// Each row sits below the one before by its gap times mMul, so every layout grows together
		// with the display.
		origY[0][1] = (int)(origY[0][0] + 55 * mMul); // 2行
		origY[0][2] = (int)(origY[0][1] + 50 * mMul);// 3行
		origY[0][3] = (int)(origY[0][2] + 55 * mMul); //4行
		origY[0][4] = (int)(origY[0][3] + 40 * mMul);// 5行
		origY[0][5] = (int)(origY[0][4] + 55 * mMul);// 6行
		origY[0][6] = (int)(origY[0][5] + 55 * mMul); //7行
		origY[0][7] = (int)(origY[0][6] + 45 * mMul);// 8行
		origY[0][8] = (int)(origY[0][7] + 55 * mMul); //9行
		origY[0][9] = (int)(origY[0][8] + 55 * mMul);// 10行
		origY[0][10] = (int)(origY[0][9] + 55 * mMul);// 11行
		origY[0][11] = (int)(origY[0][10] + 70 * mMul);//  12行
		for (int i = 0; i < 6; i++)
		{
			origX[1][i] = m_xOrg;
		}
		for (int i = 6; i < 12; i++)
		{
			// The second column starts 520 scaled pixels to the right of the first.
			origX[1][i] = (int)(m_xOrg +520 * mMul);
		}

		// 2*6导联坐标
		origY[1][0] = (int)(60 * mMul);
		origY[1][1] = (int)(origY[1][0] + 100 * mMul);
		origY[1][2] = (int)(origY[1][1] + 100 * mMul);
		origY[1][3] = (int)(origY[1][2] + 100 * mMul);
		origY[1][4] = (int)(origY[1][3] + 100 * mMul);
		origY[1][5] = (int)(origY[1][4] + 140 * mMul);

		origY[1][6] = (int)(60 * mMul);
		origY[1][7] = (int)(origY[1][6] + 100 * mMul);
		origY[1][8] = (int)(origY[1][7] + 100 * mMul);
		origY[1][9] = (int)(origY[1][8] + 100 * mMul);
		origY[1][10] = (int)(origY[1][9] + 100 * mMul);
		origY[1][11] = (int)(origY[1][10] + 140 * mMul);

		// 3*4导联坐标
		origX[2][2] = origX[2][1] = origX[2][0] = m_xOrg;
		// Columns are 252 scaled pixels apart plus a fixed 10 px, which matches the 250 px width
		// of a 1250-sample column at 0.2 px per sample when mMul is 1.
		origX[2][5] = origX[2][4] = origX[2][3] = (int)(m_xOrg + 252 * mMul + 10);
		origX[2][8] = origX[2][7] = origX[2][6] = (int)(m_xOrg + 504 * mMul + 10);
		origX[2][11] = origX[2][10] = origX[2][9] = (int)(m_xOrg + 756 * mMul + 10);

		// Leads 0, 3, 6 and 9 form the top row of the grid; the next two lines place the middle
		// and bottom rows 200 and 400 scaled pixels lower.
		origY[2][6] = origY[2][9] = origY[2][3] = origY[2][0] = (int)(m_yOrg + 100 * mMul);
		origY[2][7] = origY[2][4] = origY[2][1] = origY[2][10] = (int)(m_yOrg + 300 * mMul);
		origY[2][8] = origY[2][5] = origY[2][2] = origY[2][11] = (int)(m_yOrg + 500 * mMul);

	}

	public void stop()
	{
		Log.i("EcgDrawer", "stop ");
	}

	/**
	 * Blocks the calling thread for one second after stop; an interrupt ends the wait early and is
	 * swallowed.
	 */
	public void reset()
	{
		Log.i("EcgDrawer", "reset enter");
		stop();
		try
		{
            Thread.sleep(1000);
        }catch(InterruptedException E)
		{

        }
		Log.i("EcgDrawer", "reset leave");
    }

    /**
     * Stores dataInt into lead 0 at i modulo the sweep length. With mWidth 720, i 1905 maps to
     * slot 105, and because 105 is a multiple of 5 a redraw is posted. Slot 103 would post
     * nothing. Always returns 0.
     */
    public int start(int i, int dataInt)
    {
        int m = i / (mWidth * 5 / 4);
		m_data[0][i - mWidth * 5 / 4 * m] =(short) dataInt;
        pos = i -  mWidth * 5 / 4 * m;
		 if(pos%5==0)postInvalidate();

		return 0;
    }

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The buffer is created lazily and then kept, so segments drawn on earlier frames stay
		// visible until ChangeMode replaces it.
		if(mBufferBitmap == null)
		{
			mBufferBitmap = Bitmap.createBitmap(mWidth, mHeight,
					Bitmap.Config.ARGB_8888);
		}
		thecavas.setBitmap(mBufferBitmap);
		
		//Initialize Variables
		if(paint == null) paint = new Paint();
		if(erasepaint == null) erasepaint = new Paint();
		if(gridpaint == null) gridpaint = new Paint();
		paint.setAntiAlias(true);
		erasepaint.setAntiAlias(true);
		gridpaint.setAntiAlias(true);
		// 设置背景颜色
		erasepaint.setColor(Color.BLACK);
		// 设置画笔颜色
		gridpaint.setColor(Color.parseColor("#990033"));
		// 设置画笔风格
		erasepaint.setStyle(Paint.Style.STROKE);
		gridpaint.setStyle(Paint.Style.STROKE);
		// 设置画笔宽度
		erasepaint.setStrokeWidth(4);
		gridpaint.setStrokeWidth(1);
		// paint is set to green on every frame because the end of the previous onDraw left it
		// blue.
		paint.setColor(Color.GREEN);
		// 设置画笔风格
		paint.setStyle(Paint.Style.STROKE);
		// 设置画笔宽度
		paint.setStrokeWidth(2);

		switch (mImageMode)
		{
		// Only mode 0 draws; in modes 1 and 2 the frame shows the buffer unchanged.
		case 0:
			DrawMode12(paint, erasepaint, thecavas);
			break;	
		case 1:
			break;
		case 2:
			break;
		}
		// The copy is what reaches the screen, while thecavas is pointed back at mBufferBitmap at
		// the start of the next frame.
		Bitmap tBitMap = mBufferBitmap.copy(Bitmap.Config.ARGB_8888, true);
		thecavas.setBitmap( tBitMap);
    	paint.setColor(Color.BLUE);
    	paint.setTextSize(24);	    

		canvas.drawBitmap(tBitMap, 0,0, paint);
		super.onDraw(canvas);
	}
	
	private Paint paint = null;
	private Paint erasepaint = null;
	private Paint gridpaint = null;
	
	private void drawGrid(Canvas canvas,Paint paint)
	{
		// mMul cancels out here, so mWidth 720 gives 9 cells and 10 vertical lines spaced 80*mMul
		// apart.
		float theHtimes = mWidth * mMul / (float)(80. * mMul);
		float theVTimes = mHeight * mMul / (float)(80. * mMul);
		int i = 0;
		for (i = 0; i < theHtimes + 1; i++)
		{
			Path path = new Path();
			path.moveTo(2 + i * 80 * mMul, 10);
			path.lineTo(2 + i * 80 * mMul, 10 + (float)(80. * theVTimes) * mMul);
			canvas.drawPath(path, paint);
		}

		for (i = 0; i < theVTimes + 1; i++)
		{
			Path path = new Path();
			path.moveTo(2, 10 + i * 80 * mMul);
			// Horizontal lines run to 80*theHtimes*mMul, which works out to mWidth*mMul.
			path.lineTo(80.f * theHtimes * mMul, 10 + i * 80 * mMul);
			canvas.drawPath(path, paint);
		}
	}

	private void DrawMode12(Paint paint, Paint erasepaint,Canvas canvas)
	{
        // Vertical divisor: with mWidth 1440 and mMul 2 it is about 1.84, so a sample 184 above
        // the baseline rises about 100 px.
        double m_yRate = mWidth / 97.6 * 0.25/mMul;
		int x_iSpeed = 1;
        double dRate = 0.8 * x_iSpeed;
		int theMaxPoi = pos;
		int PointerStep = 5;
		int m;
		
		// Each call replays the sweep from slot 1 up to pos, but only segments near pos are drawn,
		// which bounds the work per frame.
		m_iDrawPosition = 1;
        for (int i = m_iDrawPosition; i < theMaxPoi; i += PointerStep)
		{
			if (i>pos-100 && i< pos+100)
			{
				if (m_iDrawPosition == 1) m_iErasePosition = 0;
				else
					m_iErasePosition = m_iDrawPosition + 50;
				if (m_iErasePosition == mWidth * 5 / 4)	m_iErasePosition = 0;
				else if (m_iErasePosition > mWidth * 5 / 4)	m_iErasePosition -= mWidth * 5 / 4;

				// When the sweep restarts, the baseline is the mean of slots 0 and 40. If those
				// two differ by more than 133, as on a steep wave, slots 80 and 120 are used
				// instead.
				if (m_iDrawPosition % (mWidth * 5 / 4 / x_iSpeed) == 1)	{
					// 12导联
					for (m = 0; m < 1; m++) {
						// 导联数
						m_iPosi[m][0] = m_data[m][0];
						m_iPosi[m][1] = m_data[m][40];
						m_iPosi[m][2] = m_data[m][80];
						m_iPosi[m][3] = m_data[m][120];
						if (Math.abs(m_iPosi[m][0] - m_iPosi[m][1]) > 133) {
							m_iDelta[m] = (m_iPosi[m][2] + m_iPosi[m][3]) / 2;
						} else
							m_iDelta[m] = (m_iPosi[m][0] + m_iPosi[m][1]) / 2; 
					}
				}

                Path erasepath = new Path();
                // A black stroke four pixels wide runs the full height over the segment's x range,
                // clearing the old trace before the new segment is drawn there.
                erasepath.moveTo((int) (origX[0][6] + m_iDrawPosition
                                % (mWidth * 5 / 4 / x_iSpeed) * dRate- 1)
                                , mWidth);
				erasepath.lineTo((int) (origX[0][6] + (m_iDrawPosition
                                % (mWidth * 5 / 4 / x_iSpeed)+PointerStep)* dRate- 1)
                                , 0);
				canvas.drawPath(erasepath, erasepaint);

				// 12导联
				for (m = 0; m < 1; m++)
				{
					// 导联数
					{
                        int m_yFrom;
                        int m_yTo;
						Path path = new Path();
                        // Samples above the baseline move up the screen; results above the top
                        // edge are clamped to y 0.
                        m_yFrom=(int)(origY[0][6] - (m_data[m][m_iDrawPosition - 1]- m_iDelta[m]) / m_yRate);
                        if (m_yFrom<0) m_yFrom=0;
                        m_yTo=(int)(origY[0][6] - (m_data[m][m_iDrawPosition + PointerStep - 1]- m_iDelta[m]) / m_yRate);
                        if (m_yTo < 0) m_yTo=0;
						// Every segment is drawn on lead 6's row at x = origin + slot*0.8, joining
						// slot-1 to slot+4.
						path.moveTo(origX[0][6] + (int)(m_iDrawPosition
                                                % (mWidth * 5 / 4 / x_iSpeed) * dRate)
                                                , m_yFrom);
						path.lineTo(origX[0][6] + (int)( (m_iDrawPosition
                                                % (mWidth * 5 / 4 / x_iSpeed)+PointerStep)* dRate)
                                                , m_yTo);		
                  		canvas.drawPath(path, paint);					
					}
				}
			}
			// m_iDrawPosition advances in lockstep with i, and the wrap below keeps it inside one
			// sweep.
			m_iDrawPosition += PointerStep;
			if (m_iDrawPosition >= mWidth * 5 / 4)
			{
				m_iDrawPosition = 1;
				if (m_iPeriod >= 5)	m_iPeriod = 0;
				else m_iPeriod++;
			}
		}
	}

	private void DrawMode26(Paint paint, Paint erasepaint,Canvas canvas)
	{
	    double m_yRate = 10.245901639344263;
		double dRate = 0.2;
		int m_PointerStep = 5;
		int theMaxPoi = pos;
		
		// Starts at the first slot of the current 2500-sample column, so pos 3712 starts at 2501.
		m_iDrawPosition = pos/2500*2500+1;
		for (int i = m_iDrawPosition; i < theMaxPoi; i += m_PointerStep)
		{
			if (i>pos-100 && i< pos+100)
			{
				if (m_iDrawPosition == 1)
					m_iErasePosition = 0;
				else
					m_iErasePosition = m_iDrawPosition + 50;
				if (m_iErasePosition == 5000)
					m_iErasePosition = 0;
				else if (m_iErasePosition > 5000)
					m_iErasePosition -= 5000; 

				// At a column start the baseline probes look back 105 to 225 samples. For the
				// first column they use slots 4825 to 4945 at the end of the 5000-sample cycle.
				if (m_iDrawPosition % (5000 / 2) == 1) 
				{
					int m;
					// 12导联
					for (m = 0; m < 12; m++)
					{
						// 导联数
						if (i < 2500) {
							m_iPosi[m][0] = m_data[m][4945];
							m_iPosi[m][1] = m_data[m][4905];
							m_iPosi[m][2] = m_data[m][4865];
							m_iPosi[m][3] = m_data[m][4825];

						}else
						{
							m_iPosi[m][0] = m_data[m][i - 105];
							m_iPosi[m][1] = m_data[m][i - 145];
							m_iPosi[m][2] = m_data[m][i - 185];
							m_iPosi[m][3] = m_data[m][i - 225];
						}

						if (Math.abs(m_iPosi[m][0] - m_iPosi[m][1]) > 133) {
							m_iDelta[m] = (m_iPosi[m][2] + m_iPosi[m][3]) / 2;
						}
						else
							m_iDelta[m] = (m_iPosi[m][0] + m_iPosi[m][1]) / 2;

					}
				}
				// 12导联
				for (int m = 0; m < 12; m++) {
					// 导联数
					{
						Path path = new Path();
						// The divisor is fixed, so a sample 500 above the baseline is drawn about
						// 48 px above the lead's origin row.
						int m_yFrom=origY[1][m] - (int) ((m_data[m][i - 1] - m_iDelta[m]) / m_yRate);
						if (m_yFrom<0)m_yFrom=0;


						int m_yTo=origY[1][m] - (int) ((m_data[m][i + m_PointerStep - 1] - m_iDelta[m])
								/ m_yRate);
						if (m_yTo<0)m_yTo=0;

						// At 0.2 px per sample a 2500-sample column spans 500 px.
						path.moveTo(origX[1][m] + (int) ((i % 2500) * dRate)
								, m_yFrom);
						path.lineTo(origX[1][m] + (int) ((i % 2500 + m_PointerStep)
								* dRate), m_yTo);

						canvas.drawPath(path, paint);
					}
				}

                Path erasepath = new Path();
				// m_iErasePosition runs 50 samples ahead of the draw position, and the same offset
				// is cleared in both columns.
				erasepath.moveTo((int) (origX[1][0] + m_iErasePosition
                        % 2500 * dRate)
                        , mWidth);
                erasepath.lineTo((int) (origX[1][0] + m_iErasePosition
                        % 2500 * dRate)
                        , 0);
                erasepath.moveTo((int) (origX[1][6] + m_iErasePosition
                        % 2500 * dRate)
                        , mWidth);
                erasepath.lineTo((int) (origX[1][6] + m_iErasePosition
                        % 2500 * dRate)
                        , 0);

				canvas.drawPath(erasepath, erasepaint);
			}
			m_iDrawPosition += m_PointerStep;
			if (m_iDrawPosition >= 5000) {
				m_iDrawPosition = 1;
				if (m_iPeriod >= 5)
					m_iPeriod = 0;
				else
					m_iPeriod++;
			}
		}
	}

	private void DrawMode34(Paint paint, Paint erasepaint,Canvas canvas)
	{
		double m_yRate = 10.245901639344263;
		double dRate = 0.2;
		int m_PointerStep = 5;
		int theMaxPoi = pos;
		
		// Same scheme as DrawMode26, but with 1250-sample columns, so pos 3712 starts at 2501.
		m_iDrawPosition = pos/1250*1250+1;
		for (int i = m_iDrawPosition; i < theMaxPoi; i += m_PointerStep)
		{
			if (i>pos-100 && i< pos+100)
			{
				if (m_iDrawPosition == 1)
					m_iErasePosition = 0;
				else
					m_iErasePosition = m_iDrawPosition + 50;
				if (m_iErasePosition == 5000)
					m_iErasePosition = 0;
				else if (m_iErasePosition > 5000)
					m_iErasePosition -= 5000;

				Path erasepath = new Path();
				// The erase line is repeated at the left edge of each of the four grid columns.
				erasepath.moveTo((int) (origX[2][0] + m_iErasePosition
                                % 1250 * dRate)
                                , mWidth);
                erasepath.lineTo((int) (origX[2][0] + m_iErasePosition
                                % 1250 * dRate)
                                , 0);
				// 3*4导联
                erasepath.moveTo((int) (origX[2][3] + m_iErasePosition
                                % 1250 * dRate)
                                , mWidth);
                erasepath.lineTo((int) (origX[2][3] + m_iErasePosition
                                % 1250 * dRate)
                                , 0);

                erasepath.moveTo((int) (origX[2][6] + m_iErasePosition
                                % 1250 * dRate)
                                , mWidth);
				erasepath.lineTo((int) (origX[2][6] + m_iErasePosition
                            % 1250 * dRate)
                            , 0);

                erasepath.moveTo((int) (origX[2][9] + m_iErasePosition
                                % 1250 * dRate),
                        mWidth);
                erasepath.lineTo((int) (origX[2][9] + m_iErasePosition
                        % 1250 * dRate)
                        , 0);

				canvas.drawPath(erasepath, erasepaint);
				if (m_iDrawPosition % (5000 / 4) == 1) {
					// 12导联
					for (int m = 0; m < 12; m++) {
						// 导联数
						if (i < 1250) {
							m_iPosi[m][0] = m_data[m][4945];
							m_iPosi[m][1] = m_data[m][4905];
							m_iPosi[m][2] = m_data[m][4865];
							m_iPosi[m][3] = m_data[m][4825];

						}else
						{
							m_iPosi[m][0] = m_data[m][i - 105];
							m_iPosi[m][1] = m_data[m][i - 145];
							m_iPosi[m][2] = m_data[m][i - 185];
							m_iPosi[m][3] = m_data[m][i - 225];
						}

						if (Math.abs(m_iPosi[m][0] - m_iPosi[m][1]) > 133) {
							m_iDelta[m] = (m_iPosi[m][2] + m_iPosi[m][3]) / 2;
						} else
							m_iDelta[m] = (m_iPosi[m][0] + m_iPosi[m][1]) / 2;
					}

				}
				// 3*4导联
				for (int m = 0; m < 12; m++)
				{
					// 导联数
					{
						Path path = new Path();
						int m_yFrom=origY[2][m] - (int) ((m_data[m][i - 1] - m_iDelta[m]) / m_yRate);
						if(m_yFrom<0)m_yFrom=0;
				
						int m_yTo=origY[2][m] - (int) ((m_data[m][i + m_PointerStep - 1] - m_iDelta[m])
								/ m_yRate);
						if(m_yTo<0)m_yTo=0;

						path.moveTo(origX[2][m] + (int) ((i % 1250) * dRate)
								, m_yFrom);
						path.lineTo(origX[2][m] + (int) ((i % 1250 + m_PointerStep)
								* dRate), m_yTo);
						canvas.drawPath(path, paint);
					}
				}
			}
			m_iDrawPosition += m_PointerStep;
			if (m_iDrawPosition >= 5000) {
				m_iDrawPosition = 1;
				if (m_iPeriod >= 5)	 m_iPeriod = 0;
				else m_iPeriod++;
			}
		}
	}

	/**
	 * Cycles 0, 1, 2 and back to 0, and swaps in a blank buffer so the next mode starts on an
	 * empty bitmap. Returns the new mode.
	 */
	public int ChangeMode(){
		Log.i("EcgCollectView", "ChangeMode");
		mImageMode = (mImageMode + 1) % 3;
		mBufferBitmap = Bitmap.createBitmap(mWidth, mHeight,
				Bitmap.Config.ARGB_8888);
		return mImageMode;
	}
}
