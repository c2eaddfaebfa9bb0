package pt.elsif.elsifupdater;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewID {
    
    private AtomicInteger seq;
    
    private static ViewID INSTANCE = new ViewID();
    
    public ViewID(){
        seq = new AtomicInteger(0);
    }
    /**
     * Gets a unique ID. This ID is guaranteed to be unique during the session
     * where the application is opened. The ID is incremented in one unit
     * at each call of this function
     * 
     * @return An unique view id
     */
    public int getUniqueId() {
        return seq.incrementAndGet();
    }
    
    /**
     * Gets singleton instance of ViewID class.
     * @return Singleton instance of ViewID
     */
    public static ViewID getInstance() {
        return ViewID.INSTANCE;
    }
}
