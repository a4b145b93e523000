/*
 * A single shared instance that keeps observers in attach order and calls update on all of them,
 * or on one chosen by index.
 */
package cn.synelio.android.webView;

import java.util.ArrayList;
import java.util.List;

/**
 * 观察者模式中的"被观察者"
 * 这里使用单例实现
 */
public class MDDSubject {

    private static MDDSubject instance = null;
    private List<MDDObserver> observers = new ArrayList<MDDObserver>();

    public static MDDSubject getInstance() {
        if (instance == null) {
            instance = new MDDSubject();
        }
        return instance;
    }

    public void attach(MDDObserver observer) {
        // Duplicates are kept, so an observer attached twice is updated twice; detach removes only
        // the first occurrence.
        observers.add(observer);
    }

    public void detach(MDDObserver observer) {
        observers.remove(observer);
    }

    public void notifyObservers() {
        for (MDDObserver observer : observers) {
            observer.update(this);
        }
    }

    public int size() {
        return observers.size();
    }

    public void notifyObserver(int index) {
        // An out-of-range index is ignored without error.
        if (index < 0 || index >= observers.size()) {
            return;
        }
        observers.get(index).update(this);
    }
}
