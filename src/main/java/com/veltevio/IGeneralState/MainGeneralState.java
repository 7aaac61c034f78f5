/*
 * Tracks which unlock items a device has bought for one appid and path, and keeps a local SQLite
 * record on external storage in step with a remote server. intiGameStart runs first: it sets the
 * static _PassTest gate, re-sends records not yet uploaded and fetches the bought list through
 * UpdateStateTask. uploadState and getUnlockItemId use the local database only when storage is
 * mounted and _PassTest is true; otherwise they go straight to the server. Both AsyncTask classes
 * build a signed GET URL from Constant.HOST and report back through IDoBack status codes. The
 * fetched list passes from UpdateStateTask to its callback through the resultContent field.
 */
package com.veltevio.IGeneralState;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import com.veltevio.Constant.Constant;
import com.veltevio.Util.DBControler;
import com.veltevio.Util.HTTPMethod;
import com.veltevio.Util.LogUtil;
import com.veltevio.Util.MD5Encryption;
import com.veltevio.Util.UseSDKBeforeTest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainGeneralState
{
	public static final String TAG = "MainGeneralState";
	
	/**
	 * 测试是否通过，在intiGameStart中设置
	 */
	public static boolean _PassTest = false; 
	
	/**
	 * Passed to setMode; GS_MODE_1 sets mode_flag to true, which makes intiGameStart skip building
	 * a DBControler when the database file is missing.
	 */
	public static final int GS_MODE_1 = 0;
	public static final int GS_MODE_2 = 1;
	private boolean mode_flag = false;
	
	/**
	 * These are static, so each new instance overwrites the appid and path that every instance and
	 * task uses in URLs and database calls.
	 */
	private static String _appid;
	private static String _path;
	private DBControler dbControler;
	/**
	 * Written by UpdateStateTask just before it reports 2, then parsed by the getDataFromNet
	 * callback; it holds the raw ustatus string.
	 */
	private  String resultContent;

	private Context context;

	
	/**
	 * iDoBack类用于回调，返回状态码与解锁项列表
	 */
	public interface IDoBack
	{
		/**
		 * 返回的状态码：	1--上传服务器成功且本地记录已更新	3--本地数据库插入成功	4--数据库文件存在，已开始检查未上传的记录
		 * -3--验证签名不成功	-4--服务器没有返回结果	-5--数据库插入失败，可能重复购买	-6--此帐号没有购买过任何物品
		 * -7--（上传流程中）数据文件不存在，不能操作数据库	-8--数据库更新成功
		 * -9--SD卡不存在，解锁项列表通过sendObject返回；或上传成功后本地记录未能更新
		 * -10--服务器返回的数据为空	-11---	（解锁状态中）数据库文件不存在，无法获取	-12--sd卡不可读，或者未通过测试，直接上传服务器
		 * -13--数据上传服务器成功，但sd卡不存在，数据库记录未能更新
		 * 其余状态码为服务器返回的data值
		 */
		void sendState(int s);
		/**
		 * Receives a Bundle whose "UNLOCKITEMID" entry is the list of unlocked item ids.
		 */
		void sendObject(Bundle b);
	}

	/**
	 * 构造函数，appid由游戏的id而定，path由外围的渠道而定。先初始化之后才通过静态标志位_PassTest的状态知道是否通过测试，所以初始化后，游戏开发者先设
	 * 置模式，然后初始化相关状态
	 */
	public MainGeneralState(Context context,String appid,String path)
	{
		this.context = context;
		_appid = appid;
		_path = path;
	}
	
	/**
	 * 设置是否处于测试阶段
	 * @param isDebug---是否测试
	 * 
	 */
	public void setDebug(boolean isDebug)
	{
		// Both branches amount to Constant.setISDEBUG(isDebug).
		if(isDebug)
			Constant.setISDEBUG(isDebug);
		else
			Constant.setISDEBUG(false);
	}
	
	/**
	 * 测试服务器与正式服务器 ,游戏测试中应该设置为true，release应该是为false
	 * @param isDebug---是否使用测试服务器
	 * 
	 */
	public void setServerHost(boolean isDebug)
	{
		// Tasks read Constant.HOST when they build their URL, so the choice applies to requests
		// started after this call.
		if(isDebug)
		{
			Constant.setHOST(Constant.TESTHOST);
		}
		else
		{
			Constant.setHOST(Constant.FORMHOST);
		}
	}
	
	/**
	 * 设置模式，GS_MODE_1或GS_MODE_2
	 * @param MODE---那一种模式
	 * 
	 */
	public void setMode(int MODE)
	{
		// Any value other than the two modes leaves mode_flag unchanged, so the default false
		// (GS_MODE_2 behaviour) stays.
		if(MODE==GS_MODE_1)
			mode_flag = true;
		else if(MODE==GS_MODE_2)
			mode_flag = false;
	}
	
	/**
	 * 一般游戏刚初始化时就调用该方法
	 * 该方法主要作用：从服务器获取购买信息，更新数据库.
	 * 如果SD卡不存在，从服务器获取数据，但不更新数据库，然后把解锁项列表回调给IDoBack接口
	 * 如果SD卡存在，先上传数据库里还没上传的记录，再从服务器获取数据，更新数据库，并回调给接口相关状态码。
	 * @param idoBack IDoBack的实现
	 */
	public void intiGameStart(IDoBack idoBack)
	{
		// uploadState and getUnlockItemId both check _PassTest, so this gate decides whether they
		// may touch the local database.
		if (UseSDKBeforeTest.isAllowUse())
		{
			_PassTest = true;
			if (IsSD_CardIn())
			{
				File sqliteFile = new File(Constant.DBDIR + DBControler.DATABASE_NAME);
				if (!sqliteFile.exists())
				{
					LogUtil.log(TAG, "数据文件不存在,自动创建数据库文件");
					// Only with mode_flag false (GS_MODE_2, or no setMode call) is a DBControler
					// built here before the fetch.
					if(!mode_flag)
						dbControler = new DBControler(context);
					getDataFromNet(idoBack,true);
				} else
				{
					LogUtil.log(TAG, "数据文件存在,检查数据库里面还没上传的记录");
					// Starts one upload task per record not yet uploaded; these run alongside the
					// fetch below.
					checkIsUpdate(idoBack);
					getDataFromNet(idoBack,true);
					// Sent at once, so when called on the main thread the caller sees 4 before any
					// task result, whose onPostExecute runs later.
					idoBack.sendState(4);
				}
			} 
			else
			{
				// Without mounted storage, the fetched list comes back through sendObject and
				// nothing is written locally.
				getDataFromNet(idoBack,false);
			}
		} 
		else
		{
			// 测试不通过不再执行相关方法
			_PassTest = false;
			LogUtil.log(TAG, "未通过测试，初始化失败");
		}
	}
	
	/**
	 * 从服务器获取购买信息，SD卡存在时写入数据库，否则直接回调解锁项列表
	 * @param idoBack
	 * @param isSdcardIn SD卡是否存在
	 */
	
	private void getDataFromNet(IDoBack idoBack,final boolean isSdcardIn)
	{
			// Wraps the caller's callback: only statuses -6 and 2 from UpdateStateTask lead to
			// calls on idoBack; others such as -4, -3 or -10 are not passed on.
			updateState(new IDoBack()
			{
				@Override
				public void sendState(int s)
				{
					if(s == -6)
					{
						// When nothing has been bought, a DBControler is still built, then the
						// caller gets 2 followed by -6.
						dbControler = new DBControler(context);
						idoBack.sendState(2);
						idoBack.sendState(-6);
					}
					else if(s==2)
					{
						// resultContent was set by UpdateStateTask before it sent 2. Example:
						// ["a","b"] loses its quotes and brackets to become a,b, which splits into
						// a and b.
						resultContent = resultContent.replace("\"","");
						resultContent = resultContent.replace("[","");
						resultContent = resultContent.replace("]","");
						String[] unlockitemids = resultContent.split(",");
						// Here -9 means no storage; the ids go back as a list instead of being
						// stored.
						if(!isSdcardIn)
						{
							idoBack.sendState(-9);
							ArrayList<String> unlockitemlist = new ArrayList<String>();
							for(int i=0;i<unlockitemids.length;i++)
								unlockitemlist.add(unlockitemids[i]);
							Bundle bundle = new Bundle();
							bundle.putStringArrayList("UNLOCKITEMID", unlockitemlist);
							idoBack.sendObject(bundle);
						}
						else
						{
							dbControler = new DBControler(context);
							for(int i=0;i<unlockitemids.length;i++)
							{
								// Server-fetched records are inserted with "true", unlike
								// uploadState, which inserts "false".
								boolean statement = dbControler.insertBuyInfo(_appid, _path, unlockitemids[i],"true");
								// Only the last insert decides -8: with three ids, -8 is sent only
								// when the insert at index 2 returns true, whatever the first two
								// returned.
								if(statement&&i==unlockitemids.length-1)
								{
									idoBack.sendState(-8);
								}
							}
						}
					}
				}

				@Override
				public void sendObject(Bundle b)
				{
					
				}
			});
		
	}
	
	
	/**
	 * 每次操作数据库都新建DBControler对象，这里无需释放
	 */
	public void exitIGenaralState()
	{
	}

	/**
	 * 为上传流程，用于在购买成功后调用
	 * 该方法主要作用：在SD卡存在且有数据库的情况下，先把购买记录插入本地数据库，插入失败多是重复购买，
	 * 							然后再向服务器上传数据，
	 * 在本地插入数据库或者上传服务器成功，会反回相关状态码，失败也会反回。
	 * 在SD卡不存在或者未通过测试的情况，则直接上传服务器，通过网络流程反回状态码
	 * @param unlockItemId  对应开发者的解锁配置项id
	 */
	public void uploadState(String unlockItemId,IDoBack idoBack)
	{
		// _PassTest is false until intiGameStart passes the test, so calling this first always
		// takes the server-only branch.
		if (IsSD_CardIn()&&_PassTest)
		{
			File sqliteFile = new File(Constant.DBDIR + DBControler.DATABASE_NAME);
			if (sqliteFile.exists())
			{
				/**
				 * 有数据库
				 */
				LogUtil.log(TAG, "数据文件存在,马上将游戏信息加入到本地数据库");
				dbControler = new DBControler(context);
				// Inserted with "false". A false return, often a duplicate purchase, still leads
				// on to the upload below.
				boolean statement = dbControler.insertBuyInfo(_appid, _path, unlockItemId,"false");
				if (statement)
				{
					/**
					 * 插入成功
					 */
					idoBack.sendState(3);
				} else
				{
					LogUtil.log(TAG, "插入数据库失败，多是重复购买");
					idoBack.sendState(-5);
				}
				LogUtil.log(TAG, "再上传服务器");
				try
				{
					// The upload reports its own codes later through idoBack, after 3 or -5 has
					// already been sent.
					new UploadStateTask(idoBack).execute(unlockItemId);
				} catch (SQLiteException e)
				{
					// 忽略数据库异常
				}
			} else
			{
				/**
				 * 无数据库，但SD卡存在
				 */
				LogUtil.log(TAG, "数据文件不存在,不能操作数据库,此时说明游戏还没自动获取到服务器的版本(因为获取成功后会自动创建数据库),造成这种情况的有两种原因:网络错误/sd卡不存在无法生成数据库");
				// No upload happens on this branch; the caller only gets -7.
				idoBack.sendState(-7);
			}

		} 
		else
		{
			/**
			 * SD卡不存在或不可读或不通过测试
			 */
			idoBack.sendState(-12);
			LogUtil.log(TAG, "sd卡 不存在，或者未通过测试，直接上传服务器");
			try
			{
				// -12 is sent first, then the upload adds its own codes; with no storage, its
				// success path reports -13.
				new UploadStateTask(idoBack).execute(unlockItemId);
			} catch (SQLiteException e)
			{
				// 忽略数据库异常
			}
		}

	}


	/**
	 * 获取已购买的解锁项列表，通过sendObject返回；数据库文件不存在时返回状态码-11，
	 * SD卡不存在或未通过测试时从服务器获取
	 */
	public void getUnlockItemId(IDoBack idoBack)
	{
		if (IsSD_CardIn()&&_PassTest)
		{
			File sqliteFile = new File(Constant.DBDIR + DBControler.DATABASE_NAME);
			if (sqliteFile.exists())
			{
				/**
				 * 有数据库
				 */
				LogUtil.log(TAG, "数据文件存在,获取本地数据库的购买信息，返回list");
				dbControler = new DBControler(context);
				// Reads from the local record only; no server call is made on this branch.
				ArrayList<String> unlockitemlist = dbControler.getUnlockItemId(_appid, _path);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("UNLOCKITEMID", unlockitemlist);
				idoBack.sendObject(bundle);
			}
			else
			{
				LogUtil.log(TAG, "数据文件不存在,获取失败");
				idoBack.sendState(-11);
			}
		}
		else
		{
			LogUtil.log(TAG, "sd卡 不存在，或者未通过测试，直接从服务器返回信息");
			// The list arrives through sendObject via the getDataFromNet callback, with -9 sent
			// first.
			getDataFromNet(idoBack,false);
		}
	}

	private void updateState(IDoBack idoBack)
	{
			// Runs the fetch off the main thread; the result reaches idoBack in onPostExecute.
			new UpdateStateTask(idoBack).execute();

	}

	/**
	 * 将数据库里还没上传的记录重新上传服务器
	 * @param iDoBack
	 */
	private void checkIsUpdate(IDoBack iDoBack)
	{
		dbControler = new DBControler(context);
		// Each map carries the item id under the DBControler.UNLOCKITEMID key.
		List<Map<String, String>> listItems = dbControler.getNotUpdateRecord(_appid, _path);
		LogUtil.log(TAG, "未上传的记录数有:" + listItems.size());
		for (int i = 0; i < listItems.size(); i++)
		{
			// Every task reports through the same callback, so with n records not yet uploaded the
			// caller can receive n separate sets of upload codes.
			new UploadStateTask(iDoBack).execute(listItems.get(i).get(DBControler.UNLOCKITEMID));
		}

	}

	private class UpdateStateTask extends AsyncTask<String, Void, String>
	{
		private String result;
		private IDoBack iDoBack;

		public UpdateStateTask(IDoBack iDoBack)
		{
			this.iDoBack = iDoBack;
		}

		@Override
		protected String doInBackground(String... fs)
		{

			// The resulting query is HOST and UPDATE followed by appid, path, uid and sign joined
			// with &, where sign is built from appid, path and the device uid.
			String getUpdateInfoUrl = Constant.HOST
					+ Constant.UPDATE
					+ Constant.APPID
					+ _appid
					+ "&"
					+ Constant.PATH
					+ _path
					+ "&"
					+ Constant.UID
					+ MD5Encryption.getUid(context)
					+ "&"
					+ Constant.SIGN
					+ MD5Encryption.getUpdateSign(_appid, _path,
							MD5Encryption.getUid(context));

			try
			{
				// Any exception is logged and yields null, which onPostExecute turns into -4.
				result = HTTPMethod.getZlib(getUpdateInfoUrl);
				LogUtil.log(TAG, result);
				return result;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (result == null)
				iDoBack.sendState(-4);
			else
			{
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					// An empty data field gives -10 before status is checked.
					if(jsonObject.getString("data").equals(""))
					{
						iDoBack.sendState(-10);
					}
					else
					{
						if(jsonObject.getString("status").equals("ok"))
						{
							JSONObject tempJsonObject = new JSONObject(
									jsonObject.getString("data"));
							// The data is used only if its sign equals one recomputed locally from
							// appid, path, uid and ustatus; otherwise the caller gets -3.
							String validedSign = MD5Encryption.getUpdateSuccessSign(_appid, _path,
									MD5Encryption.getUid(context),
									tempJsonObject.getString("ustatus"));
							
							if(validedSign.equals(tempJsonObject.getString("sign")))
							{
								LogUtil.log(TAG,"正常结果,需要用户端再验证签名,且验证成功");
								if(tempJsonObject.getString("ustatus").equals(""))
								{
									LogUtil.log(TAG,"该用户没购买过任何产品");
									iDoBack.sendState(-6);
								}
								else
								{
									LogUtil.log(TAG,"用户已购买:"+tempJsonObject.getString("ustatus"));
									resultContent = tempJsonObject.getString("ustatus");
									iDoBack.sendState(2);
								}
							}
							else
							{
								LogUtil.log(TAG,"正常结果,需要用户端再验证签名,但验证不成功");
								iDoBack.sendState(-3);
							}
						}
						else
						{
							// On any status other than ok, data is passed on as the status code.
							iDoBack.sendState(Integer.parseInt(jsonObject.getString("data")));
						}					
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
		}
	}

	private class UploadStateTask extends AsyncTask<String, Void, String>
	{
		private String unlockitemid;
		private String result;
		private IDoBack iDoBack;

		public UploadStateTask(IDoBack iDoBack)
		{
			this.iDoBack = iDoBack;
		}

		@Override
		protected String doInBackground(String... unlockItemIds)
		{
			// Only the first argument is used; every caller passes one item id.
			unlockitemid = unlockItemIds[0];
			// Same layout as the update URL plus an unlockitem parameter, and the sign also covers
			// the item id.
			String uplodaGameInfoUrl = Constant.HOST
					+ Constant.UPLOAD
					+ Constant.APPID
					+ _appid
					+ "&"
					+ Constant.PATH
					+ _path
					+ "&"
					+ Constant.UID
					+ MD5Encryption.getUid(context)
					+ "&"
					+ Constant.UNLOCKITEM
					+ unlockitemid
					+ "&"
					+ Constant.SIGN
					+ MD5Encryption.getUploadSign(_appid, _path, unlockitemid,
							MD5Encryption.getUid(context));

			try
			{
				result = HTTPMethod.getZlib(uplodaGameInfoUrl);
				LogUtil.log(TAG, result);
				return result;
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (result == null)
				iDoBack.sendState(-4);
			else
			{
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					// The server's data code is sent first; a data value of 0 then triggers a
					// local update, giving 1, -9 or -13 as a second code.
					iDoBack.sendState(Integer.parseInt(jsonObject.getString("data")));
					if(jsonObject.getString("data").equals("0"))
					{
						if(IsSD_CardIn())
						{
							dbControler = new DBControler(context);
							// Marks this item's record as uploaded; a false return is reported as
							// -9.
							if(dbControler.uploadBuyInfoSuccess(_appid, _path, unlockitemid))
							{
								iDoBack.sendState(1);
							}
							else
								iDoBack.sendState(-9);
						}
						else
							iDoBack.sendState(-13);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();

				}

			}
		}

	}
	
	public boolean IsSD_CardIn()
	{
		boolean flag = false;
		// Only MEDIA_MOUNTED counts, so a read-only mount returns false.
		String sDStateString = Environment.getExternalStorageState();
		if (sDStateString.equals(Environment.MEDIA_MOUNTED))
			flag = true;
		else
			flag = false;
		return flag;

	}
}
