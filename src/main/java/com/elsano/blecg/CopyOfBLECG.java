/*
 * Cordova plugin that links to a Bluetooth ECG device over an RFCOMM socket, reads its 18-byte
 * frames, decodes each into eight 13-bit channels, filters them, appends 16-byte records to a raw
 * file in Downloads and zips that file when recording stops. execute turns JavaScript actions into
 * messages for mHandler, which opens the socket and then starts a reader thread on background
 * threads. Those threads, the handler and the broadcast receiver share btSocket, mmInStream and
 * the flags bConnect, bRead and bDraw. The expected order is CONNECT, then polling GETSTATUS, then
 * COLLECT with any mode but 2 to record, then COLLECT 2 to stop and get the zip path.
 */
package com.elsano.blecg;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;

import com.elsano.patient.R;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CopyOfBLECG extends CordovaPlugin {	
	 BluetoothAdapter btAdapt;
	   /**
	    * The well-known Serial Port Profile service UUID; the connect thread opens the RFCOMM
	    * socket against it.
	    */
	   public static String SPP_UUID="00001101-0000-1000-8000-00805F9B34FB";
	   BluetoothSocket btSocket=null;
	   String strAddress=null;
	   boolean bReg=false;
	   /**
	    * Loop condition of the reader thread. The disconnect path, onDestroy and the ACL receiver
	    * clear it, and the reader stops after its current read returns.
	    */
	   Boolean bConnect=false;
	   /**
	    * Gates decoding and recording only: while false, frames are still read and resynchronised
	    * but nothing is written.
	    */
	   Boolean bRead=false;
	   byte[] bRecv=new byte[1024];
	   int nRecved=0; 
	   int nNeed=0;
	   /**
	    * Set by showDialog and cleared only by the dialog's button; while true, each recorded
	    * frame's lead 0 sample is drawn.
	    */
	   Boolean bDraw = false;
	   Boolean ifStart = false;
	   /**
	    * Horizontal sample counter passed to theCollectView.start; showDialog resets it to 0.
	    */
	   int index=0;
	   /**
	    * Stays 0 until the first showDialog runs; that run binds the views and dismisses the
	    * dialog at once, then increments it.
	    */
	   int first=0;
	   
	   static final int STATE_CONNECTTING=100;
	   static final int STATE_CONNECTED=101;
	   static final int STATE_DISCONNECTED=102;
	   /**
	    * Reported by GETSTATUS. CONNECT sets CONNECTTING, the disconnect path sets DISCONNECTED,
	    * and only GETSTATUS or the ACL receiver raise it to CONNECTED.
	    */
	   int i_DEVICE_STATUS=STATE_DISCONNECTED;
	   
	   String s_DEVICE_DATA=null;
	   
	   private Button positiveButton;
	   private EcgCollectView theCollectView;
	   /**
	    * Both paths are fixed when the plugin is built, so every stop in one plugin instance
	    * rewrites the same raw file and the same timestamp-named zip.
	    */
	   File tmp=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	   File file=new File(tmp,"sid365.raw");
	   File zipFile=new File(tmp,System.currentTimeMillis()+".zip");
	   String FILE_SAVE_PATH=zipFile.getAbsolutePath();
	   /**
	    * Built with the plugin, so the raw file is truncated even before recording starts;
	    * Request2ECG replaces it on each start.
	    */
	   EcgWriter theWriter=new EcgWriter(file);
	   /**
	    * The last zip step's error, or null when it wrote the archive.
	    */
	   IOException zipError;
	   
	   /**
	    * Reused across GETSTATUS calls; put overwrites the two keys each time.
	    */
	   JSONObject result=new JSONObject();
	   
	   /**
	    * The no-argument Handler is bound to the looper of the thread that constructs the plugin,
	    * so messages and posted runnables run one at a time in order. COLLECT's stop reply depends
	    * on that order.
	    */
	   public final Handler mHandler=new Handler()
	    {       	
	     	 public void handleMessage(Message msg)
	            {
	              switch(msg.what)
	             {	            
	              case Common.MESSAGE_CONNECT://开始连接
	                 // The blocking connect runs on its own thread so the handler thread never
	                 // waits on Bluetooth.
	                 new Thread(new Runnable()
	                  {
	                   public void run()
	                   {
	                     InputStream tmpIn;
	                     try
	                      {  
	                         UUID uuid = UUID.fromString(SPP_UUID); 
	                         BluetoothDevice btDev = btAdapt.getRemoteDevice(strAddress);	                         
	                         btSocket=btDev.createRfcommSocketToServiceRecord(uuid);
	                         btSocket.connect(); 
	                         tmpIn=btSocket.getInputStream(); 
	                      }
	                     catch(Exception e)
	                     {
	                         // Any failure in lookup, connect or stream access tears down the
	                         // half-open socket and reports CONNECT_LOST, which runs the shared
	                         // disconnect path.
	                         bConnect=false;
	                         mmInStream=null;
	                         try {
	                        	 if(btSocket!=null) btSocket.close();
	                         } catch(IOException e1) {}
	                         btSocket=null;
	                         mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_LOST); 
	                         return;
	                     }
	                         // The stream is assigned before CONNECT_SUCCEED is sent, so the
	                         // reader thread started by that message finds it set.
	                         mmInStream=tmpIn;
	                         mHandler.sendEmptyMessage(Common.MESSAGE_CONNECT_SUCCEED); 
	                    }
	                  }).start();
	                  break;
	              case Common.MESSAGE_CONNECT_SUCCEED://已经连接上了,开始创建线程去读取
	                 {
	                    // Set before the thread starts so its while loop is entered.
	                    bConnect=true; 
	                    new Thread(new Runnable()
	                    {
	                    public void run()
	                    {
	                    	final int leadnum=12;
	                    	final int lendata=5000;
	                    	byte[] bufRecv = new byte[18];
	                        byte[] theResult=new byte[16];
	                        int pos=0;
	                        int theLen=lendata;
	                        int theLead=leadnum;
	                        // Twelve leads by lendata+2 columns; pos wraps at lendata, so each
	                        // lead holds a ring of the last 5000 samples.
	                        short[][] m_data=new short[theLead][theLen+2];
	                        byte[] theWrite=new byte[16];
	                        // One filter per connection, so its delay lines start from zero after
	                        // every reconnect.
	                        EcgFilter theFilter=new EcgFilter();
	                        while (bConnect)
	                        {
	                          try
	                          { 
	                             // A read returning anything but 18 bytes, including a short read,
	                             // skips the whole frame.
	                             int nRecv = mmInStream.read(bufRecv);	                             
	                          
	                             if (nRecv == 18) {
	                            	 // A frame is accepted when byte 0 has its high bit set and it
	                            	 // ends with 0x00, 0x01; otherwise the stream is scanned byte
	                            	 // by byte for the next high-bit byte.
	                            	 if((bufRecv[0]&0x80)==0x80 && 
				                	           bufRecv[17]==1 && bufRecv[16]==0) {	                            		 
	                            		 //起始字节最高位为1且结束字节为0x00,0x01时数据正常,不处理
		                            }
		                            else 
		                            {                          		                            	
		                            	//否则重新寻找起始标志
		                            	bufRecv = resetStart(mmInStream);       
		                            }			                            	
			                         String str=bytesToString(bufRecv,nRecv);
			                         
			                         if (bRead){
			                        		
			                        		if (str!="")//字符串不为空
			                        		{
			                        			// Bytes 0 to 15 become 8 samples. Each sample is
			                        			// split into theResult little-endian, low byte
			                        			// first, and rebuilt below.
			                        			short[] theShort = decode(bufRecv,16);
			                        			for(int i=0;i<8;i++){			                        				
			                        				theResult[i*2]=(byte)(theShort[i] &0xff);
			                        				theResult[i*2+1]=(byte)((theShort[i]&0xff00)>>8);
			                        			}
			                        		} 
			                        		// Channels 0 and 1 come from samples 0 and 1 and go,
			                        		// after filtering, into theWrite bytes 0 to 3.
			                        		for (int i=0;i<2;i++){	
			                        			m_data[i][pos]=(short)(((theResult[i*2+1]&0xff)<<8)
	                                              +(theResult[i*2]&0xff));
			                        			
			                        			// Filter smooths the sample, BaseLineFilter3 delays
			                        			// that result by 511 samples, and BaseLineFilter4
			                        			// subtracts a moving-average baseline of the raw
			                        			// sample with the same 511-sample delay.
			                        			m_data[i][pos]=(short)(theFilter.
			                        					BaseLineFilter3(i, theFilter.Filter(i,m_data[i][pos]))
			                        					- theFilter.BaseLineFilter4(i,m_data[i][pos]));			                        			
		                                        theWrite[i*2]=(byte)(m_data[i][pos]&0xff);
		                                        theWrite[i*2+1]=(byte)((m_data[i][pos]&0xff00)>>8);			                        	                        			
			                        			} 
			                        		// Leads 6 to 11 take samples 2 to 7: for i=6, index
			                        		// (i-4)*2 is 4, so bytes 4 and 5 of theResult are read
			                        		// and bytes 4 and 5 of theWrite are written.
			                        		for (int i=6;i<12;i++){
			                        			m_data[i][pos]=(short)(((theResult[(i-4)*2+1]&0xff)<<8)
			                                              +(theResult[(i-4)*2]&0xff));			                        			
			                        			m_data[i][pos]=(short)(theFilter.
				                        					BaseLineFilter3(i, theFilter.Filter(i,m_data[i][pos]))
				                        					- theFilter.BaseLineFilter4(i,m_data[i][pos]));		 	                        			
		                                        theWrite[(i-4)*2]=(byte)(m_data[i][pos]&0xff);
		                                        theWrite[(i-4)*2+1]=(byte)((m_data[i][pos]&0xff00)>>8);			                        				                        				                        			
			                        			}
			                        		
			                        		/*如果按照导联1导联2方式采集的数据*/			                        		
			                        		m_data[2][pos] =(short)( m_data[1][pos]- m_data[0][pos]);
			                        		// Leads 2 to 5 come only from filtered leads 0 and 1.
			                        		// Minus binds tighter than >>, so with lead0=100 and
			                        		// lead1=40: lead2=-60, lead3=(1-140)>>1=-70,
			                        		// lead4=100-20=80, lead5=40-50=-10.
			                        		m_data[3][pos]=(short) (1- (m_data[0][pos]+ m_data[1][pos])>>1);
			                        		m_data[4][pos]=(short) (m_data[0][pos]-  (m_data[1][pos]>>1));
			                        		m_data[5][pos]=(short) (m_data[1][pos]-  (m_data[0][pos]>>1));
			                        		
			                        		// Each accepted frame adds 16 bytes holding leads 0, 1
			                        		// and 6 to 11; leads 2 to 5 are kept only in m_data.
			                        		theWriter.write(theWrite);
			                        		pos=(pos+1) % theLen;
			                        		if(bDraw){
			                                	// Rebuilds lead 0 as a signed 16-bit value: the high
			                                	// byte keeps its sign when shifted, and the low byte
			                                	// is masked to 0..255.
			                                	theCollectView.start(index, (theWrite[1]<<8 | theWrite[0]&0xff));
			                                	index++;
			                                    }
			                        	}
		                         } 															         			                         
		                      }	                          
	                          catch (Exception e) 
	                          {
	                            // Any read, decode or null-stream failure ends the loop and runs
	                            // the disconnect path on the handler thread.
	                            mHandler.sendEmptyMessage(Common.MESSAGE_EXCEPTION_RECV); 
	                            break;
	                          }
	                        }
	                    }
	                    }).start();
	                   }
	                    break;
	               case Common.MESSAGE_CONNECT_LOST://连接丢失
	              
	               case Common.MESSAGE_EXCEPTION_RECV://接收异常，断开连接
	               
	            	  // CONNECT_LOST has no break and shares this path: close errors are ignored,
	            	  // and finally always clears the fields and bConnect.
	            	  try{
	            		  if(mmInStream!=null) 
	            			  mmInStream.close();
	                      if(btSocket!=null) 
	                    	  btSocket.close();
	               
	                   }
	                   catch(Exception e)
	                   {}
	                   finally
	                   {
	                       mmInStream=null;
	                       btSocket=null;
	                       bConnect=false;
	                   }
	              
	            	   i_DEVICE_STATUS=STATE_DISCONNECTED;
	                   break;
	                case Common.MESSAGE_RECORD_START://开始采集数据
	                	// Only opens the gate; the writer was already recreated by Request2ECG
	                	// before this message was sent.
	                	bRead=true;
	                    break;
	                case Common.MESSAGE_RECORD_STOP://停止采集并压缩数据文件
	            	    bRead = false;
	            	    // The writer is closed before zipping so the archive gets the whole raw
	            	    // file. Later writes from the reader fail inside EcgWriter and are
	            	    // dropped.
	            	    theWriter.close();
	            	    zipError=null;
	            	    try {
							// A zip error is kept for COLLECT, which reports it to the caller.
							ZipUtil.zip(file.getAbsolutePath(), zipFile.getAbsolutePath());
						} catch (IOException e) {
							zipError=e;
						}
	                    break;
	              }
	            }
	         }; 
	         
	         @Override
	         public boolean execute(String action,JSONArray args,final CallbackContext callbackContext) throws JSONException {
	          if(action.equals("CONNECT")){//连接蓝牙设备
	        
	           // A non-string or missing argument throws JSONException out of execute.
	           String addr=args.getString(0);
	           
	           // The first CONNECT builds the waveform dialog, on the UI thread, so that
	           // theCollectView is bound before any frame is drawn.
	           if(first==0) this.cordova.getActivity().runOnUiThread(new Runnable() {
	        	   @Override
	        	   public void run() {
	        		   showDialog();
	        	   }
	           });
	           
	           // Malformed addresses are rejected before any adapter or receiver work is done.
	           if(!BluetoothAdapter.checkBluetoothAddress(addr)){//验证地址
	                callbackContext.error("该设备当前无法识别");                
	                return false;
	           }
	                          
	           btAdapt= BluetoothAdapter.getDefaultAdapter();
	           if(btAdapt==null){//蓝牙适配器不可用
	             callbackContext.error("无法获取蓝牙适配器");
	             return false;
	           }
	           if(btAdapt.getState()!=BluetoothAdapter.STATE_ON){//如果蓝牙未开启设备
	             // enable only starts turning the adapter on; it returns false when the request
	             // cannot be made.
	             boolean isEnable=btAdapt.enable();
	             if(!isEnable){
	                        callbackContext.error("启动蓝牙失败");
	                        return false;
	                    }
	           }
	           
	           this.strAddress=addr;
	           
	           IntentFilter filter = new IntentFilter();
	     		/* 监听连接和断开事件 */
	     		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
	     		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	     		
	     		// Registered on each CONNECT; bReg tells onDestroy to unregister.
	     		this.cordova.getActivity().registerReceiver(connectDevices_ECG,filter);
	     		bReg=true;
	     		
	     		i_DEVICE_STATUS=STATE_CONNECTTING; 
	     		
				// The socket opens after a one-second delay on another thread, so success here
				// means only that the request is queued; callers poll GETSTATUS for the outcome.
				mHandler.sendEmptyMessageDelayed(Common.MESSAGE_CONNECT, 1000);
				 
				callbackContext.success("success");
	           
	         } else if(action.equals("GETSTATUS")){//获取设备状态
	          
	          // Raises the status only when a socket is live; it never lowers it.
	          if(btSocket!=null && btSocket.isConnected()){
	        	  
	        	  i_DEVICE_STATUS=STATE_CONNECTED;	        	  
	          }
	         
	          this.result.put("STATUS",i_DEVICE_STATUS);
	          this.result.put("DATA1",s_DEVICE_DATA);
	          
	          callbackContext.success(result);
	         } else if(action.equals("COLLECT")){//控制采集
		          
		        String device_mode=args.getString(0);
		        // "2" stops and zips; any other integer starts recording. Text that is not an
		        // integer throws NumberFormatException.
		        int mode=Integer.parseInt(device_mode);
		        
		        // False only when starting without a connected socket; stopping always succeeds.
		        boolean b=Request2ECG(mode);
		        if(!b) 
		        {
		          callbackContext.error("当前设备未连接");
		          return false;
		        }
		        
		        // The path is returned from the handler after it has processed the stop message, and
		        // only if the zip was written.
		        if(mode==2)//停止采集时返回压缩文件路径
		        {
		        	final JSONObject j=new JSONObject();
		            j.put("filePath",FILE_SAVE_PATH);
		            mHandler.post(new Runnable() {
		            	@Override
		            	public void run() {
		            		if(zipError==null) callbackContext.success(j);
		            		else callbackContext.error(zipError.toString());
		            	}
		            });
		        }
	         
		     }else if(action.equals("RMZIP")){//删除ZIP文件
		          
			        // Deletes the archive only; the raw file is left in place.
			        boolean b=zipFile.delete();
			        if(b) 
			        {
			          callbackContext.success("success");
			          return true;
			        }
			        
			        callbackContext.error("error");
			        return false;
		        
		     }else if(action.equals("SHOWCANVAS")){//显示波形画布
		          
			        // Shows the waveform dialog again on the UI thread and sets bDraw so drawing
			        // resumes.
			        this.cordova.getActivity().runOnUiThread(new Runnable() {
			        	@Override
			        	public void run() {
			        		showDialog();
			        	}
			        });
			        callbackContext.success("call success");
			        return true;
		        
	         }     
	            
	         // Any other action also returns true, without calling the callback.
	         return true;
	    }	        
	         
        /**
         * Runs on the UI thread and binds theCollectView, which the reader thread draws into.
         * index restarts at 0 for each dialog.
         */
        private void showDialog() {
        	
            bDraw=true;
        	index=0;
            AlertDialog.Builder builder = new AlertDialog.Builder(this.cordova.getActivity());
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);//设置点击屏幕Dialog不消失
            
            //设置从底部显示
            Window dialogWindow = dialog.getWindow();
            dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.BOTTOM|Gravity.LEFT);
                    
            dialog.show();
            
            dialogWindow.setContentView(R.layout.dialog_normal_layout);
            
            dialogWindow.setLayout(LayoutParams.MATCH_PARENT,
            		              LayoutParams.WRAP_CONTENT);
            
            //从底部显示动画效果
            dialogWindow.setWindowAnimations(R.style.AnimBottom);
             
            //其它界面在此初始化
            theCollectView = dialogWindow.
            		                          findViewById(R.id.collectview);
            

            positiveButton = dialogWindow.
            		                  findViewById(R.id.positiveButton);
            // On the first call the dialog is dismissed right after binding, but bDraw stays true
            // because only the button clears it.
            if(first==0){ 
            	dialog.dismiss();
            	first++;
            }
            positiveButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                 dialog.dismiss();
                 bDraw=false;
              }
            });
        }
	    
		/**
		 * Mode 2 sends the stop message. Any other mode needs a connected socket, then closes the
		 * old writer and truncates the file through a new one before recording is enabled.
		 */
		private boolean Request2ECG(int mode)
	    {		
	    	if (mode==2){//停止采集并压缩数据文件				
	              mHandler.sendEmptyMessage(Common.MESSAGE_RECORD_STOP);
		      }
		    else{                       //开始采集数据
	            
	    		if(btSocket==null || !btSocket.isConnected()){
	    			return false;
	    		}
	    		
		        theWriter.close();
		        // Replaced before RECORD_START is queued, so the reader never writes frames into
		        // the previous recording.
		        theWriter=new EcgWriter(file);
		        mHandler.sendEmptyMessage(Common.MESSAGE_RECORD_START);
		                 
		      }
	    	
	    	return true;
	     } 
		
		@Override
		public void onDestroy(){
			
			// Unregisters the receiver if CONNECT registered it.
			if(bReg) this.cordova.getActivity().unregisterReceiver(connectDevices_ECG);
			
			super.onDestroy();
			// The flags are cleared so the reader loop exits once its current read returns; the
			// socket is then closed.
			bConnect=false;
			bRead=false;
			theWriter.close();
			try {
				if (this.btSocket != null)
					this.btSocket.close();
			} catch (IOException e) {}
			this.btSocket=null;
		}
			
		/**
		 * bytes转换成十六进制String
		 * 
		 * @param b
		 *            byte[]
		 * @return String
		 */
				
		public static String bytesToString(byte[] b,int len) {
			// Two uppercase hex digits per byte for the first len bytes: {0x0A, 0xFF} gives
			// "0AFF".
			StringBuffer result = new StringBuffer("");
			for (int i = 0; i < len - 0; i++) {
				String str = Integer.toHexString(b[i] & 0xFF);
				if (str.length() == 1)
					str = '0' + str;
				result.append(str.toUpperCase(Locale.getDefault()));
			}
			return result.toString();
		}
		
		/**
		 * Unpacks 16 bytes into 8 signed 13-bit samples, one per byte pair k. The first byte's
		 * 0x70 bits and low nibble, each XORed with constants chosen by k, form a high part
		 * shifted left 6. The second byte, sign-extended, shifted right 1 and XORed with 2k, is
		 * added. Any buflen but 16 returns null.
		 */
		public static short[] decode(byte[] byteTemp, int buflen) {
			
			Boolean bLeft = false;
			int nData = 0, nLeft = 0;
			char phasetag = 0;
			int i;
			int m_nbuf_size = buflen;

			if (m_nbuf_size != 16)
				return null;
			short[] shortBuf = new short[m_nbuf_size / 2];

			int j = 0;
			// bLeft alternates between the two bytes of a pair, and phasetag counts completed
			// pairs. The reader always passes a first byte with its high bit set, which begins
			// pair 0.
			for (i = 0; i < m_nbuf_size; i++) {
				if (bLeft) {
					if (phasetag < 8) {
						short result = (short) (nLeft << 6);
						nData = byteTemp[i];
						switch (i) {
						case 1:
							result += (nData >> 1);
							break;
						case 3:
							result += ((nData >> 1) ^ 2);
							break;
						case 5:
							result += ((nData >> 1) ^ 4);
							break;
						case 7:
							result += ((nData >> 1) ^ 6);
							break;
						case 9:
							result += ((nData >> 1) ^ 8);
							break;
						case 11:
							result += ((nData >> 1) ^ 0xa);
							break;
						case 13:
							result += ((nData >> 1) ^ 0xc);
							break;
						case 15:
							result += ((nData >> 1) ^ 0xe);
							break;
						}
						nLeft = 0;
						// Keeps 13 bits and copies bit 12 into the top three: 0x1FFF becomes
						// 0xFFFF, that is -1, while 0x0FFF stays 4095.
						result &= 0x1fff;
						if ((result & 0x1000) != 0)
							result |= 0xe000;
						shortBuf[j++] = result;
					}
					phasetag++;
					bLeft = false;
				} else {
					nData = byteTemp[i] & 0xff;
					switch (phasetag) { // 数据位置分布
					case 0:
						if (nData >= 0x80) {
							bLeft = true;
							nData &= 0x70;
							nLeft = nData;
						} else {
							nLeft = nData;
						}
						break;
					case 1:
						nData &= 0x70;
						bLeft = true;
						nLeft = nData;
						break;
					case 2:
					case 3:
						nData &= 0x70;
						bLeft = true;
						nLeft = nData ^ 0x10;
						break;
					case 4:
					case 5:
						nData &= 0x70;
						bLeft = true;
						nLeft = nData ^ 0x20;
						break;
					case 6:
					case 7:
						nData &= 0x70;
						bLeft = true;
						nLeft = nData ^ 0x30;
						break;
					case 8:
						nLeft = nData;
						bLeft = true;
						break;
					default:
						nLeft = nData;
						break;
					}
					// Odd pairs XOR the low nibble with 0xd and even pairs with 0x5 before adding
					// it to the high part.
					if ((phasetag & 1) != 0) {
						nData = byteTemp[i];
						nData &= 0xf;
						nData ^= 0xd;
						nLeft += nData;
					} else {
						nData = byteTemp[i];
						nData &= 0xf;
						nData ^= 0x5;
						nLeft += nData;
					}
				}
				if (phasetag > 8)
					phasetag = 0;
			}

			return shortBuf;		
		}
		
		/**
		 * Blocks until a start byte and 17 more bytes are read, so it returns only with a high-bit
		 * byte in cRead[0]. A read error or the end of the stream is thrown to the reader, which
		 * then drops the connection.
		 */
		private byte[] resetStart(InputStream inStream) throws IOException {
			byte[] cRead = new byte[18];
			// 逐字节读取直到找到起始字节,再读取其余17个字节
			do {
				if (inStream.read(cRead, 0, 1) < 0) throw new EOFException();
			} while ((cRead[0] & 0x80) <= 0);
			// readFully loops until all 17 bytes arrive and throws EOFException if the stream ends
			// first.
			new DataInputStream(inStream).readFully(cRead, 1, 17);
			return cRead;
		}
	    /**
	     * Written by the connect thread and the handler, read by the reader thread.
	     */
	    private InputStream mmInStream;

		/**
		 * Message codes for mHandler. handleMessage acts only on codes 6, 7, 8, 11, 12 and 13;
		 * other codes pass through its switch with no effect.
		 */
		public class Common {
			
			public static final int MESSAGE_STATE_CHANGE = 1;
			public static final int MESSAGE_READ = 2;
			public static final int MESSAGE_WRITE = 3;
			public static final int MESSAGE_DEVICE_NAME = 4;
			public static final int MESSAGE_TOAST = 5;
			
			public static final int MESSAGE_CONNECT=6;
			public static final int MESSAGE_CONNECT_SUCCEED=7;
			public static final int MESSAGE_CONNECT_LOST=8;
			
			public static final int MESSAGE_RECV=10;
			public static final int MESSAGE_EXCEPTION_RECV=11;
			
			public static final int MESSAGE_RECORD_STOP=12;
			public static final int MESSAGE_RECORD_START=13;
			
		}
	    
	    /**
	     * Swallows every I/O error, so recording problems never reach the reader loop or the
	     * caller.
	     */
	    public class EcgWriter {
		    File file;
		    OutputStream os;
		    
		    /**
		     * Truncates by deleting and recreating the file. On failure os stays null, and writes
		     * then save nothing but keep the connection up.
		     */
		    public EcgWriter (File file) {
		    	if (file.exists()) file.delete();
		    	try {
					file.createNewFile();
					os = new FileOutputStream(file);
				} catch (Exception e) {
				}
		    }
            
		    public void write(byte[] aByte) {
		    	try {
					if (os != null) os.write(aByte);
				} catch (IOException e) {
				}
		    }

		    /**
		     * OutputStream.write(int) writes only the low 8 bits, so only aShort's low byte is
		     * saved.
		     */
		    public void write(short aShort) {
		    	try {
					if (os != null) os.write(aShort);
				} catch (IOException e) {
				}
		    }
		    
		    public void close(){
		    	try {
					if (os != null) os.close();
				} catch (IOException e) {
				}
		    }
		  }
	    
	    /**
	     * Holds per-lead state for 12 leads, indexed by the lead argument of each method; one
	     * instance serves one connection.
	     */
	    public class EcgFilter{
	    	float[][] BaseData3;
	    	float[][] BaseData4;
	    	float[] y1;
	    	float[] y2;
	    	float[] y3;
	    	float[] y4;
	    	float[] y5;
	    	float[] y6;
	    	float[] y7;
	    	float[] y8;
	    	float[] y9;
	    	float[] y10;
	    	float[] y11;
	    	float[][] ylead4;
	    	public EcgFilter(){
	    		BaseData3=new float[12][511];
	    		BaseData4=new float[12][1024];
	    	    ylead4=new float[12][2];
	    	    y1=new float[12];y2=new float[12];y3=new float[12];
	    	    y4=new float[12];y5=new float[12];y6=new float[12];y7=new float[12];
	    	    y8=new float[12];y9=new float[12];y10=new float[12];y11=new float[12];
		    }
	    	
	    	/**
	    	 * A pure delay line: the value is stored at slot 0 after shifting and the old slot 510
	    	 * is returned. A value given on call 1 comes back on call 512, and the first 511 calls
	    	 * return 0.
	    	 */
	    	public short BaseLineFilter3(int lead,short in){
            
         
            float fsum = BaseData3[lead][510]; 
 
 
			for (int i=510 ; i >0;i--) 
            { 
                 BaseData3[lead][i] = BaseData3[lead][i-1];			
			} 
            BaseData3[lead][0]=in; 
            return (short)fsum; 
	    	}
	    	
	    	/**
	    	 * The recursion y[n]=2y[n-1]-y[n-2]+(x[n]-2x[n-512]+x[n-1024])/262144 uses 262144 =
	    	 * 512 squared, so it equals two cascaded 512-sample moving averages, delayed by 511
	    	 * samples. A constant input settles to that constant.
	    	 */
	    	public short BaseLineFilter4(int lead,short in){
            
	        	float fsum;
	        	fsum=2*ylead4[lead][0] - ylead4[lead][1]
				   +((in -2 * BaseData4[lead][511] + BaseData4[lead][1023]))/262144;
              
			    for (int i=1023 ; i >0;i--) 
			    { 
			        BaseData4[lead][i]=BaseData4[lead][i-1]; 
			    } 
			    BaseData4[lead][0]=in;
	    		
			    ylead4[lead][1]=ylead4[lead][0];
	    		ylead4[lead][0]=fsum;
			  
			    return (short)fsum; 
	    	} 
	    	
	    	/**
	    	 * The output is the mean of inputs from 2 to 11 calls ago plus 0.15 times the
	    	 * difference between the previous and the oldest; the current input is only stored. A
	    	 * steady 100 gives 100.
	    	 */
	    	public short Filter(int lead,short y){
	        	float sum;
	    		
	        	sum = (float) (((y1[lead]+y2[lead]+y3[lead]+y4[lead]+y5[lead]+y6[lead]+
		   	    	        	    y7[lead]+y8[lead]+y9[lead]+y10[lead])*0.1)
		   	    			    	+(((y11[lead])-y1[lead])*0.15));
	    		
		   	    	y1[lead]=y2[lead];  y2[lead]=y3[lead];  y3[lead]=y4[lead];
		   	    	y4[lead]=y5[lead];  y5[lead]=y6[lead];  y6[lead]=y7[lead];
		   	    	y7[lead]=y8[lead];  y8[lead]=y9[lead];  y9[lead]=y10[lead];
		   	    	y10[lead]=y11[lead];y11[lead]=y;
		   	    	
		   	    	return (short)sum;
	    	}
	    }
		
	   /**
	    * The caller passes the raw file as src; the result is an archive with one entry.
	    */
	   public static class ZipUtil
	   {
	    public static void zip( String src, String dest ) throws IOException 
	    {
	        ZipOutputStream out = null;
	        try {
	            File outFile = new File( dest );
	            File file = new File( src );
	            out = new ZipOutputStream( new FileOutputStream( outFile ));
	            // Only a regular file is zipped, stored under its bare name. dest is opened first,
	            // so it is created even when src is not a file; then FileNotFoundException is
	            // thrown. IOExceptions reach the caller.
	            if( file.isFile() ){
	                zipFile( out, file, "" );
	            } else {
	                throw new FileNotFoundException( src );
	            }
	            out.finish();
	        } finally {
	            if( out != null ){
	                try {
	                    out.close();
	                } catch( IOException e ){

	                }
	            }
	        }
	    }
				
	    /**
	     * Copies a non-directory in 4096-byte chunks into one entry named curPath plus its name; a
	     * directory adds no entry.
	     */
	    private static void zipFile( ZipOutputStream out, File fileOrDirectory, String curPath ) throws IOException 
	    {
	        FileInputStream in = null;
	        try {
	            if( !fileOrDirectory.isDirectory() ){
	                // 压缩文件
	                byte[] buffer = new byte[4096];
	                int bytes_read;
	                in = new FileInputStream( fileOrDirectory );
	                ZipEntry entry = new ZipEntry( curPath + fileOrDirectory.getName());
	                out.putNextEntry(entry);
	                while( (bytes_read = in.read(buffer)) != -1 ){
	                    out.write(buffer, 0, bytes_read );
	                }
	                out.closeEntry();
	          }
	    
	        } finally {
	            if( in != null ){
	                try {
	                    in.close();
	                } catch( IOException e ){

	                }
	            }
	        }
	        
	    }	   
	}
	   
		
	    /**
	     * Reacts to ACL events for any device, without checking which one. The socket's own state
	     * decides whether the status and bConnect change.
	     */
	    private BroadcastReceiver connectDevices_ECG = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				String action=intent.getAction();
				if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
					if (btSocket!=null && btSocket.isConnected()){
			        	  
		        	  i_DEVICE_STATUS=STATE_CONNECTED;
		        	  
		        	  bConnect=true;
					}
				}else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
					if (btSocket==null || !btSocket.isConnected()){
			        	  
			        	  i_DEVICE_STATUS=STATE_DISCONNECTED;
			        	  
			        	  bConnect=false;
						}
				}
				
				
			}
	    	
	    };
}
