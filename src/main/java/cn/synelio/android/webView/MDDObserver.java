/*
 * Receives update calls from MDDSubject, which passes itself as the argument.
 */
package cn.synelio.android.webView;

/**
 * 观察者模式中的"观察者"
 *
 */
public interface MDDObserver {
	
	public void update(MDDSubject subject);

}
