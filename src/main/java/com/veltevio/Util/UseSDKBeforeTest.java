/*
 * Tests whether Constant.DBDIR accepts new files by creating test.txt in it and returning whether
 * the file now exists; the file is kept afterwards.
 */
package com.veltevio.Util;

import com.veltevio.Constant.Constant;

import java.io.File;
import java.io.IOException;

public class UseSDKBeforeTest {
	public static boolean isAllowUse(){
		LogUtil.log("Test", "isAllowUse");
		File path = new File(Constant.DBDIR);
		File file = new File(Constant.DBDIR + "test.txt");
		if(!path.exists()){
			LogUtil.log("Test", "test目录不存在，正在创建");
			path.mkdirs();
		}
		if(!file.exists()){
			LogUtil.log("Test", "test文件不存在，正在创建");
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				LogUtil.log("Test", "test文件创建失败，返回false");
				return false;
			}
			LogUtil.log("Test", "test文件创建成功，返回true");
			return (file != null && file.exists());
		}else{
			LogUtil.log("Test", "test文件存在，删除了重新测试");
			// An existing file is deleted and the check runs again once, so the file is freshly
			// created. A failed delete returns false without running the check again.
			return file.delete() && isAllowUse();
		}
	}
}
