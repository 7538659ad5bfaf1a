/*
 * Runs one daemon class per JVM and coordinates it with other processes through three marker files
 * that share one base path: a .lock file held while the daemon runs, a .shutdown file that
 * requests exit and an .update file that requests an update. start() calls initialize(), which
 * waits out a pending exit, creates the lock, registers a shutdown hook and starts a polling
 * thread, then hands control to the daemon's startDaemon(). The polling thread turns the marker
 * files created by shutdownDaemon() and updateDaemon() into update() calls or System.exit(0). That
 * exit runs the hook, which calls shutdown() and removes all three files. The manager itself is a
 * lazily built singleton.
 */
package com.lantatro.daemon;

import com.lantatro.log.Config;
import com.lantatro.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * Daemon Simple's construction.<br>
 * Daemon simple boot in a class that inherits SimpleDaemon is responsible for building up a large set.
 * </p>
 * <p>
 * Daemon simple boot in a class that inherits SimpleDaemon building of all supervised, 
 * Provides system update and shutdown method.
 * </p>
 *
 */
public class SimpleDaemonManager {

    /** A instance of Config. It will manage the properties file */
    private Config pManager = null;
    /**
     * Polling period in seconds; the poll thread multiplies it by 1000, and initialize() uses it
     * to size its wait for a pending exit.
     */
    private static int DEFAULT_FILE_POLLING_INTERVAL = 2;
    
    /**
     * The single manager in this JVM; getInstance() sets it once and nothing resets it.
     */
    private static SimpleDaemonManager instance = null;
    /**
     * Must directly implement SimpleDaemon (checked in getInstance()) and be instantiable through
     * newInstance(), which needs an accessible no-argument constructor.
     */
    private Class simpleDaemonClass = null;
    /**
     * Created in initialize() and then used by the shutdown hook and the poll thread; it is null
     * until then.
     */
    private SimpleDaemon simpleDaemon = null;

    /**
     * Base path of the marker files, computed once by getRepresentName() and cached here.
     */
    private String representName = null;

    /**
     * Set only at the very end of initialize(), so a call that throws leaves it false and a later
     * call repeats every step.
     */
    private boolean initialized = false;

    private Logger sckmLog = null;
    
    private SimpleDaemonManager(Class daemonClass) {
        this.simpleDaemonClass = daemonClass;
        pManager = Config.getInstance();
        sckmLog = Logger.getInstance();
    }
    
    /**
     * <p>
     * The class that given external parameters, boot daemon and retrieves all of the SimpleDaemon class
     * daemon name and action that is responsible for building up a large set.
     * </p>
     * <p><code>
     * <b>example</b>
     * <br>
     * &nbsp;&nbsp;&nbsp;...																	<br>
     * &nbsp;&nbsp;&nbsp;try {																<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;SimpleDaemonManager sdm = SimpleDaemonManager.getInstance(Test.class);<br>
     * &nbsp;&nbsp;&nbsp;} catch (IllegalSimpleDaemonClassException e) {						<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;e.printStackTrace();											<br>
     * &nbsp;&nbsp;&nbsp;}																	<br>
     * &nbsp;&nbsp;&nbsp;...																	<br>
     * </code></p>
     * @param daemonClass daemon's name for the class object
     * @throws IllegalSimpleDaemonClassException
     */
    public static synchronized SimpleDaemonManager getInstance(Class daemonClass) throws IllegalSimpleDaemonClassException {
        // Later calls return the first instance and ignore their argument, so a different class
        // passed afterwards is neither checked nor used.
        if(instance != null) return instance;
        
        if(!isSimpleDaemonClass(daemonClass)) throw new IllegalSimpleDaemonClassException(daemonClass);
        
        instance = new SimpleDaemonManager(daemonClass);

        return instance;
    }

    /**
     * <p>
     * The class passed as a parameter whether any SimpleDaemon interface 
     * via the implemented determines.
     * </p>
     * @param daemonClass daemon's name for the class object
     * @return boolean
     */
    public static boolean isSimpleDaemonClass(Class daemonClass) {
        // getInterfaces() lists only the interfaces named in this class's own declaration, so a
        // class that gets SimpleDaemon through a superclass or a sub-interface yields false.
        Class[] i = daemonClass.getInterfaces();
        boolean isSimpleDaemonClass = false;

        for(int j = 0; j < i.length; j++) {
            if(i[j].equals(SimpleDaemon.class)) {
                isSimpleDaemonClass = true;
                break;
            }
        }

        return isSimpleDaemonClass;
    }
    
    /**
     * The daemon boot this method.
     * @throws LockFileExistException
     * @throws IOException
     * @throws IllegalSimpleDaemonClassException
     */
    public void start() throws LockFileExistException, 
                               IOException, 
                               IllegalSimpleDaemonClassException {
        // initialize() must come first, because the hook and poll thread it installs use
        // simpleDaemon, which is created there. A second start() skips initialization but calls
        // startDaemon() again on the same instance.
        initialize();
        simpleDaemon.startDaemon();
    }
    
    /**
     * The daemon boot task is responsible for a large set.
     * @throws LockFileExistException
     * @throws IOException
     * @throws IllegalSimpleDaemonClassException
     */    
    protected synchronized void initialize() throws LockFileExistException, 
                                                    IOException, 
                                                    IllegalSimpleDaemonClassException {
        if(initialized) {
            sckmLog.log("LIB", "Already initialize() method called");
            return;            
        }

        // A pending exit request means a daemon may still be running: wait one polling interval
        // for it to exit, since its shutdown hook removes the lock and then this file.
        for(int i = 0; getExitFlagFile().exists() && i < DEFAULT_FILE_POLLING_INTERVAL * 10 + 10; i++) {
            // With the default interval of 2 the loop allows 2*10+10 = 30 sleeps of 100 ms, about
            // 3 seconds. It stops early once the file is gone, and on timeout or interrupt falls
            // through to the lock check below.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }

        try {
            // The daemon is instantiated before any file is touched, so a class without an
            // accessible no-argument constructor fails without leaving a lock behind.
            simpleDaemon = (SimpleDaemon)simpleDaemonClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new IllegalSimpleDaemonClassException(simpleDaemonClass, e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new IllegalSimpleDaemonClassException(simpleDaemonClass, e);
        }
        
        File lockFile = getLockFile();
        // An existing lock means another instance holds this name; nothing is created or removed
        // in that case.
        if(lockFile.exists()) throw new LockFileExistException(lockFile);
        sckmLog.log("LIB", lockFile.getAbsolutePath() + " - Create a lock file.");
        sckmLog.log("INFO", lockFile.getAbsolutePath() + " - Create a lock file.");
        
        // createNewFile() is atomic and returns false if the file appeared after the exists()
        // check, so two starters racing here cannot both proceed.
        if(!lockFile.createNewFile()) {
            String err = lockFile.getAbsolutePath() + " - Locking file creation failed.";
            sckmLog.log("LIB", err);
            throw new IOException(err);
        }
        
        File exitFlagFile = getExitFlagFile();
        // A leftover exit flag would make the poll thread exit on its first pass.
        if(exitFlagFile.exists()) {
            sckmLog.log("LIB", exitFlagFile.getAbsolutePath() + " - Try to delete the file markers.");
        
            if(!exitFlagFile.delete()) {
                String err = exitFlagFile.getAbsolutePath() + " - Exit flag file delete failed.";
                sckmLog.log("LIB", err);
                // Removes the lock just created so that this failed start does not block the next
                // one.
                lockFile.delete();
                throw new IOException(err);
            }
        }
        
        // The hook runs on the poll thread's System.exit(0) and on normal JVM termination, and it
        // is what removes the marker files.
        Runtime.getRuntime().addShutdownHook(new SimpleDaemonShutdownManager());
        
        ExitNUpdateFlagFilePoll effp = new ExitNUpdateFlagFilePoll(DEFAULT_FILE_POLLING_INTERVAL);
        // Made a daemon thread so that its endless loop alone does not keep the JVM alive.
        effp.setDaemon(true);
        effp.start();
        initialized = true;
    }
        
    protected String getLockFileName() {
        String lockFileName = getRepresentName() + ".lock";
        return lockFileName;
    }
    
    protected File getLockFile() {
        File lockFile = new File(getLockFileName());
        return lockFile;
    }
    
    protected String getExitFlagFileName() {
        String exitFlagFileName = getRepresentName() + ".shutdown";
        
        return exitFlagFileName;
    }
    
    protected File getExitFlagFile() {
        File exitFlagFile = new File(getExitFlagFileName());
        
        return exitFlagFile;
    }

    protected String getUpdateFlagFileName() {
        String updateFlagFileName = getRepresentName() + ".update";
        
        return updateFlagFileName;
    }
    
    protected File getUpdateFlagFile() {
        File updateFlagFile = new File(getUpdateFlagFileName());
        
        return updateFlagFile;
    }
    
    /**
     * Synchronized so that the poll thread, the hook and callers compute and cache the name only
     * once.
     */
    protected synchronized String getRepresentName() {
        if(representName != null) return representName;
        
        String home = ""; 
        home = pManager.getProperty("LockPath", "");
        sckmLog.log("LIB", "properties.LockPath -> " + home);
        
        // An empty or missing LockPath property falls back to the user's home directory.
        if("".equals(home)) { 
            home = System.getProperty("user.home");
            sckmLog.log("LIB", "user.home -> " + home);            
        }

        String className = simpleDaemonClass.getName();

        sckmLog.log("LIB", "SimpleDaemon name of the class -> " + className);
        
        // Example: with LockPath unset, user.home /home/u and class com.x.Test, the name is
        // /home/u/.NKJSD_com.x.Test, so the lock file is /home/u/.NKJSD_com.x.Test.lock where the
        // separator is /.
        representName = home + File.separator + ".NKJSD_" + className;
       
        sckmLog.log("LIB", "Daemon is the leading name -> " + representName);

        return representName;
    }
    
    /**
     * Shutdown hook registered by initialize(); it runs once while the JVM exits.
     */
    protected class SimpleDaemonShutdownManager extends Thread {
        public void run() {
            sckmLog.log("LIB", "Daemon's shutdown() method call.");
            
            // Called before the files are removed, so the lock still marks the daemon as running
            // while it shuts down.
            simpleDaemon.shutdown();
            
            File lockFile = getLockFile();
            sckmLog.log("LIB", lockFile.getAbsolutePath() + " - Try to delete the files lock.");
            
            if(lockFile.exists()) {
                
                if(lockFile.delete()) {
                    sckmLog.log("LIB", lockFile.getAbsolutePath() + " - Locking file was deleted.");
                    sckmLog.log("INFO", lockFile.getAbsolutePath() + " - Locking file was deleted.");
                    
                } else {
                    sckmLog.log("LIB", lockFile.getAbsolutePath() + " - Lock failed to delete files.");
                    
                }
                
            } else{
                sckmLog.log("LIB", lockFile.getAbsolutePath() + " - Locking file does not exist.");
            }
            
            // Removing the exit flag ends the wait loop at the start of initialize() in a process
            // that is starting the same daemon class with the same LockPath.
            File exitFlagFile = getExitFlagFile();
            sckmLog.log("LIB", exitFlagFile.getAbsolutePath() + " - Try to delete the file markers.");
            
            if(exitFlagFile.exists()) {
                if(exitFlagFile.delete()) {
                    sckmLog.log("LIB", exitFlagFile.getAbsolutePath() + " - Marker file was deleted.");
                } else {
                    sckmLog.log("LIB", exitFlagFile.getAbsolutePath() + " - Marker failed to delete files.");
                }
            }

            File updateFlagFile = getUpdateFlagFile();
            sckmLog.log("LIB", updateFlagFile.getAbsolutePath() + " - Try to delete the files update marker.");
            
            if(updateFlagFile.exists()) {
                if(updateFlagFile.delete()) {
                    sckmLog.log("LIB", updateFlagFile.getAbsolutePath() + " - Update marker file was deleted.");
                } else {
                    sckmLog.log("LIB", updateFlagFile.getAbsolutePath() +  " - Update marker failed to delete files.");
                }
            }        
            
            sckmLog.log("LIB", "Daemon's exit has been completed.");
            sckmLog.log("INFO", "Daemon's exit has been completed.");
        }
    }
    
    protected class ExitNUpdateFlagFilePoll extends Thread {
        private int intervalms = 0;
        
        public ExitNUpdateFlagFilePoll(int interval) {
            // Example: an interval of 2 gives 2000 ms, and zero or a negative value falls back to
            // the default period.
            if(interval > 0) this.intervalms = interval * 1000;
            else this.intervalms = DEFAULT_FILE_POLLING_INTERVAL * 1000;
        }
        
        public void run() {
            sckmLog.log("LIB", "ExitNUpdateFlagFilePoll() method call.");

            while(true) {
                File updateFlagFile = getUpdateFlagFile();
                
                // The update flag is checked before the exit flag, so when both exist the pending
                // update runs before the process exits.
                if(updateFlagFile.exists()) {
                    sckmLog.log("LIB", getUpdateFlagFileName() + " exists. Start the system update");
                    
                    // update() runs on this thread, so polling pauses until it returns, and the
                    // flag is deleted only afterwards.
                    simpleDaemon.update();

                    sckmLog.log("LIB", updateFlagFile.getAbsolutePath() + " - Try to delete the files update marker.");
                    
                    if(updateFlagFile.delete()) {
                        sckmLog.log("LIB", updateFlagFile.getAbsolutePath() + " - Update marker file was deleted.");
                    } else {
                        sckmLog.log("LIB", updateFlagFile.getAbsolutePath() +  " - Update marker failed to delete files.");
                    } 
                }
                
                File exitFlagFile = getExitFlagFile();
                
                if(exitFlagFile.exists()) { 
                    sckmLog.log("LIB", getExitFlagFileName() + " exists. Start the shutdown");
                    // Exits the whole JVM, which starts the shutdown hook; the hook, not this
                    // thread, calls shutdown() and deletes the files.
                    System.exit(0);
                }

                try {
                    // Any exception from sleep is printed, and the loop continues with the next
                    // pass.
                    Thread.sleep(intervalms);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }                
            }
        }
    }
    
    /**
     * <p>
     * Daemon termination task.<br>
     * An external request to complete supervision of all the daemons exit.
     * </p>
     * @throws IOException
     */
    public void shutdownDaemon() throws IOException {
        try {
            simpleDaemon = (SimpleDaemon)simpleDaemonClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        File lockFile = getLockFile();
        
        sckmLog.log("LIB", lockFile.getAbsolutePath() + " - Try to delete the files lock.");
        
        if(lockFile.exists()) {
            if(lockFile.delete()) { 
                sckmLog.log("LIB", lockFile.getAbsolutePath() + " - Locking file was deleted.");
            } else{
                sckmLog.log("LIB", lockFile.getAbsolutePath() + " - Lock failed to delete files.");
            }
        }
        

        // The exit flag is the request itself: a running instance's poll thread sees it within one
        // interval and exits.
        File exitFlagFile = getExitFlagFile();
        
        // An existing flag means a request is already pending, so the call returns without error.
        if(exitFlagFile.exists()) {
            sckmLog.log("LIB", exitFlagFile.getAbsolutePath() + " - Already exists.");
            return;
        }
        
        try {
            // A false return, which means the file appeared in the meantime, becomes the same
            // IOException with the path as its message.
            if(!exitFlagFile.createNewFile()) throw new IOException();
        }catch(IOException ex) {
            String err = exitFlagFile.getAbsolutePath() + " - Failed to create.";
            sckmLog.log("LIB", err);
            throw new IOException(err);
        }
        
        sckmLog.log("LIB", exitFlagFile.getAbsolutePath() + " exists. Daemon will soon be terminated.");        
    }
    
    /**
     * <p>
     * Daemon update task.
     * An external request to complete all of the supervised daemon update.
     * </p>
     * @throws IOException
     */
    public void updateDaemon() throws IOException {
        // The running instance's poll thread picks up the update flag, calls update() and then
        // deletes the file.
        File updateFlagFile = getUpdateFlagFile();
        
        // A pending request is not queued twice; the method returns quietly.
        if(updateFlagFile.exists()) {
            sckmLog.log("LIB", updateFlagFile.getAbsolutePath() + " - Already exists.");
            return;
        }
        
        try {
            if(!updateFlagFile.createNewFile()) throw new IOException();
        }catch(IOException ex) {
            String err = updateFlagFile.getAbsolutePath() + " - Failed to create.";
            sckmLog.log("LIB", err);
            throw new IOException(err);
        }
        
        sckmLog.log("LIB", updateFlagFile.getAbsolutePath() + " exists. Damon will soon be updated.");
    }
}
