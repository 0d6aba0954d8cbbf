package org.cocos2dx.bugly;

public final class R {
	private R() {}
}
