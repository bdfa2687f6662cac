/*
 * On construction, registers itself as context, installs MVVCyclePlannerConfig and sets
 * MVVCyclePlannerActivity as the main class.
 */
package com.ixvatro.MVVCyclePlanner;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;

public class StartupScreen extends com.ixvatro.MDVCyclePlanner.StartupScreen {
	public StartupScreen(){
		ContextProvider.getInstance().setContext(this);
		AppConfig.init(new MVVCyclePlannerConfig());		
		setMainClass(MVVCyclePlannerActivity.class);
	}
}
