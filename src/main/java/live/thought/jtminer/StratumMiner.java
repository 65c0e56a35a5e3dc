/*
 * Runs a multi-threaded Stratum pool miner from the command line. Static options are parsed into
 * an immutable config, a StratumClient is built from it, and the miner registers itself both as
 * the client's work handler and as an observer of new work. Each new job interrupts the previous
 * mining thread and all tracked solver threads, then starts a mining thread that repeatedly builds
 * a CuckooSolve on the job header and runs one StratumSolver thread per configured thread until a
 * different job becomes current. Share results update the accepted and rejected counters and feed
 * a RejectionMonitor, whose callback disconnects and reconnects the client. start connects and
 * then loops once per second printing stats until cleanup clears the running flag.
 */
package live.thought.jtminer;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import live.thought.jtminer.algo.CuckooSolve;
import live.thought.jtminer.stratum.RejectionMonitor;
import live.thought.jtminer.stratum.StratumClient;
import live.thought.jtminer.stratum.StratumException;
import live.thought.jtminer.stratum.StratumSolver;
import live.thought.jtminer.stratum.StratumWork;
import live.thought.jtminer.util.Console;
import live.thought.jtminer.util.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class StratumMiner implements Observer {

    public static final String VERSION = "v0.7";
    private static final String DEFAULT_PASSWORD = "x";
    /**
     * Used only as STATS_INTERVAL / 1000, which gives the 10-second modulus that printStats tests
     * against runtime.
     */
    private static final long STATS_INTERVAL = 10000; // 10 seconds

    private static final Options options = new Options();
    private static final CommandLineParser gnuParser = new GnuParser();
    private final StratumClient client;

    private final int nThreads;
    /**
     * Shared by the mining thread, which adds to it, and by stopSolvers and cleanup, which iterate
     * over it from other threads. CopyOnWriteArrayList iteration works on a snapshot, so
     * concurrent adds do not throw ConcurrentModificationException.
     */
    private final List<Thread> solverThreads;
    private Thread miningThread;
    /**
     * Read by the loop in start and cleared by cleanup, which can run on another thread, so it is
     * volatile.
     */
    private volatile boolean running;
    private RejectionMonitor rejectionMonitor;

    /**
     * shares is always the sum of accepted and rejected, since each submit callback increments
     * shares and exactly one of the other two.
     */
    private final AtomicLong shares = new AtomicLong(0);
    private final AtomicLong accepted = new AtomicLong(0);
    private final AtomicLong rejected = new AtomicLong(0);
    private volatile long startTime;

    /**
     * Solver-side counters. The AtLastStats fields hold their values at the last
     * printed stats line.
     */
    public final AtomicLong cycleCount = new AtomicLong(0);
    public final AtomicLong solutionCount = new AtomicLong(0);
    public final AtomicLong cycleCountAtLastStats = new AtomicLong(0);
    public final AtomicLong solutionCountAtLastStats = new AtomicLong(0);
    public final AtomicLong runtimeAtLastStats = new AtomicLong(0);
    /**
     * Shown as "Verify errors" in the stats line.
     */
    public final AtomicLong errorCount = new AtomicLong(0);

    static {
        // Options are registered once at class load, so parseArguments and printHelp see the same
        // set.
        initializeOptions();
    }

    /**
     * Order matters here: the config must exist before the client, and the work handler is set
     * before this object is added as an observer. The monitor is only created here; start starts
     * it.
     */
    public StratumMiner(String[] args) {
        Logger.log("StratumMiner initialization started");
        this.solverThreads = new CopyOnWriteArrayList<>();
        MinerConfig config = parseArguments(args);
        this.nThreads = config.threads;
        this.client = initializeClient(config);
        setWorkHandler();
        this.client.addObserver(this);
        // The monitor's callback runs handleRejectionRestart with the reason it reports.
        this.rejectionMonitor = new RejectionMonitor(reason -> {
            Logger.log("Restart triggered by rejection monitor: " + reason);
            handleRejectionRestart(reason);
        });
        Logger.log("StratumMiner initialization completed with " + nThreads + " threads");
    }

    /**
     * Written by update and handleNewWork on client callback threads and read by the mining thread
     * on every cycle, so it is volatile.
     */
    private volatile StratumWork currentWork;

    @Override
    public void update(Observable o, Object arg) {
        // Only StratumWork notifications are used. Replacing currentWork with another job id makes
        // a running mining thread's loop test fail after its current cycle.
        if (arg instanceof StratumWork) {
            currentWork = (StratumWork) arg;
            Logger.log("Work updated to job: " + currentWork.getJobId());
        }
    }

    private static void initializeOptions() {
        options.addOption("h", "host", true, "Stratum server host");
        options.addOption("P", "port", true, "Stratum server port");
        options.addOption("u", "user", true, "Worker username");
        options.addOption("p", "pass", true, "Worker password");
        options.addOption("t", "threads", true, "Number of mining threads");
        options.addOption("D", "debug", false, "Enable debug output");
        options.addOption("X", "logging", false, "Enable detailed logging to files");
        options.addOption("H", "help", false, "Display help");
    }

    private static MinerConfig parseArguments(String[] args) {
        try {
            CommandLine cmd = gnuParser.parse(options, args);
            // Help is checked before validation, so -H works without the required options and
            // exits with status 0.
            if (cmd.hasOption("H")) {
                printHelp();
                System.exit(0);
            }

            if (cmd.hasOption("D")) {
                Console.setLevel(2);
            }
            
            if (cmd.hasOption("X")) {
                Logger.setLoggingEnabled(true);
            }

            validateRequiredOptions(cmd);
            // parseThreadCount runs twice, once for this log line and once for the builder, and
            // returns the same result both times.
            Logger.log("Miner Init with parameters : host :" + cmd.getOptionValue("h") + " Port : " + cmd.getOptionValue("P")
            		+ " User : " + cmd.getOptionValue("u") + " threads : " + parseThreadCount(cmd));
            // The password falls back to DEFAULT_PASSWORD when -p is absent. A non-numeric port
            // throws NumberFormatException, which the catch below handles.
            return MinerConfig.builder()
                    .host(parseHost(cmd.getOptionValue("h")))
                    .port(Integer.parseInt(cmd.getOptionValue("P")))
                    .username(cmd.getOptionValue("u"))
                    .password(cmd.getOptionValue("p", DEFAULT_PASSWORD))
                    .threads(parseThreadCount(cmd))
                    .build();
        } catch (ParseException | NumberFormatException e) {
            Logger.log("Error parsing arguments: " + e.getMessage());
            Console.output("@|red Error: " + e.getMessage() + "|@");
            printHelp();
            // After the error and help are printed, the failure is rethrown, so the constructor
            // fails and main exits with status 1.
            throw new IllegalArgumentException("Invalid arguments", e);
        }
    }

    private static void validateRequiredOptions(CommandLine cmd) throws ParseException {
        List<String> missing = new ArrayList<>();

        // Every missing option is collected before throwing, so one message lists them all. For
        // example, with neither -P nor -u the message is "Missing: port (-P), username (-u)".
        if (!cmd.hasOption("h")) missing.add("host (-h)");
        if (!cmd.hasOption("P")) missing.add("port (-P)");
        if (!cmd.hasOption("u")) missing.add("username (-u)");

        if (!missing.isEmpty()) {
            throw new ParseException("Missing: " + String.join(", ", missing));
        }
    }

    private static String parseHost(String host) {
        return host.startsWith("stratum+tcp://")
                ? host.substring("stratum+tcp://".length())
                : host;
    }

    private static int parseThreadCount(CommandLine cmd) throws ParseException {
        // Without -t, one thread is used per available processor. "-t 0" throws ParseException and
        // "-t abc" throws NumberFormatException, and parseArguments catches both.
        if (!cmd.hasOption("t")) {
            return Runtime.getRuntime().availableProcessors();
        }

        int threads = Integer.parseInt(cmd.getOptionValue("t"));
        if (threads < 1) {
            throw new ParseException("Thread count must be >= 1");
        }
        return threads;
    }

    private StratumClient initializeClient(MinerConfig config) {
        Console.output(String.format("@|cyan JTMiner %s - Stratum Mining Client for miningpool.example|@", VERSION));
        Console.output(String.format("Connecting to %s:%d with worker %s",
                config.host, config.port, config.username));
        Logger.log("Stratum client created for " + config.host + ":" + config.port + " with worker " + config.username);
        // The client is only constructed here. The connection is opened later by start.
        return new StratumClient(
                config.host,
                config.port,
                config.username,
                config.password
        );
    }

    private void handleRejectionRestart(String reason) {
        Logger.log("Starting rejection-triggered restart process: " + reason);
        Console.output("@|yellow Initiating restart due to excessive rejections...|@");
        
        try {
            // Disconnects only if currently connected, then waits two seconds before asking the
            // reconnection handler to start. An interrupt during the sleep lands in the generic
            // catch, and then no reconnection is started.
            if (client != null && client.isConnected()) {
                Logger.log("Disconnecting from pool for rejection restart");
                client.disconnect();
            }
            
            Thread.sleep(2000);
            
            if (client != null && client.getReconnectionHandler() != null) {
                Logger.log("Starting reconnection process after rejection restart");
                client.getReconnectionHandler().startReconnection();
            }
            
        } catch (Exception e) {
            Logger.log("Error during rejection restart: " + e.getMessage());
            Console.output("@|red Error during rejection restart: " + e.getMessage() + "|@");
        }
    }

    /**
     * Clears the monitor's state after a reconnection and starts it again only if it is not
     * already running, so repeated calls do not start it twice.
     */
    public void resetRejectionMonitor() {
        if (rejectionMonitor != null) {
            rejectionMonitor.resetAfterReconnection();
            if (!rejectionMonitor.isRunning()) {
                rejectionMonitor.start();
            }
        }
    }

    public void handleNewWork(StratumWork work) {
        Logger.log("New work received - Job ID: " + work.getJobId());
        
        // Whenever work arrives while the monitor is stopped, it is reset and started again, so
        // monitoring resumes without a separate call.
        if (rejectionMonitor != null && !rejectionMonitor.isRunning()) {
            Logger.log("Restarting rejection monitor after receiving new work");
            rejectionMonitor.resetAfterReconnection();
            rejectionMonitor.start();
        }
        
        // The previous mining thread is interrupted and given up to one second to end. If it is
        // still alive after that, the method goes on anyway; its loop still ends once currentWork
        // is set to this job below.
        if (miningThread != null && miningThread.isAlive()) {
            Logger.log("Stopping previous mining thread");
            miningThread.interrupt();
            try {
                miningThread.join(1000);
                Logger.log("Previous mining thread stopped successfully");
            } catch (InterruptedException e) {
                Logger.log("Interrupted while stopping previous mining thread");
                Thread.currentThread().interrupt();
            }
        }
        
        CountDownLatch stopLatch = new CountDownLatch(1);
        Logger.log("Stopping existing solver threads");
        // stopSolvers counts the latch down itself right after interrupting every live tracked
        // thread. The await therefore returns as soon as the interrupts are sent; it does not wait
        // for the threads to finish.
        stopSolvers(stopLatch);
        try {
            stopLatch.await();
            Logger.log("All solver threads stopped, starting new work");
        } catch (InterruptedException e) {
            Logger.log("Interrupted while waiting for solvers to stop");
            Thread.currentThread().interrupt();
            return;
        }
        
        // Must be set before the new thread starts, because its loop test compares currentWork's
        // job id with this work's id.
        currentWork = work;
        Thread miningThread = new Thread(() -> {
            Logger.log("Mining thread started for job: " + work.getJobId());
            ArrayList<Thread> threads = new ArrayList<>(nThreads);
            ArrayList<StratumSolver> solvers = new ArrayList<>(nThreads);
            ArrayList<Thread> startedThreads = new ArrayList<>();
            Console.output("Using " + nThreads + " threads.");
            Console.output("Job : " + currentWork.getJobId());
            
            int workCycleCount = 0;
            
            // Each pass is one cycle: build a solver set, join all of it, bump nTime and repeat.
            // The loop ends when this thread is interrupted or currentWork holds a different job.
            while (!Thread.currentThread().isInterrupted() && currentWork.getJobId().equals(work.getJobId())) {
                workCycleCount++;
                Logger.log("Starting work cycle " + workCycleCount + " for job: " + work.getJobId());
                
                try {
                    // The header is re-read from currentWork on every cycle, after updateNTime was
                    // called on it at the end of the previous cycle.
                    byte[] header = currentWork.getHeader();
                    int easiness = 16777216; // 2^24
                    // One CuckooSolve instance is shared by every solver thread of this cycle, and
                    // it is told how many threads there are.
                    CuckooSolve solve = new CuckooSolve(header, easiness, nThreads);

                    // Create and start threads
                    Logger.log("Creating " + nThreads + " solver threads for cycle " + workCycleCount);
                    for (int n = 0; n < nThreads; n++) {
                        try {
                            // Each solver gets its index n, the shared solve, the client for
                            // submitting and this miner.
                            StratumSolver solver = new StratumSolver(client, currentWork, n, solve, this);
                            Thread t = new Thread(solver, "Solver-" + n + "-Cycle-" + workCycleCount);
                            threads.add(t);
                            solvers.add(solver);
                            // solverThreads collects the threads from every cycle until the mining
                            // thread ends and removes its own. That lets stopSolvers and cleanup
                            // reach threads started by this thread.
                            solverThreads.add(t);
                            startedThreads.add(t);
                            t.start();
                        } catch (Exception e) {
                            Logger.log("Error creating solver thread " + n + ": " + e.getMessage());
                        }
                    }
                    
                    Logger.log("All " + threads.size() + " solver threads started for cycle " + workCycleCount);

                    // Wait for solvers to finish
                    int completedThreads = 0;
                    // The joins have no timeout, so a cycle ends only after every solver thread of
                    // that cycle has ended.
                    for (Thread t : threads) {
                        try {
                            t.join();
                            completedThreads++;
                        } catch (InterruptedException e) {
                            Logger.log("Mining thread interrupted while waiting for solvers in cycle " + workCycleCount);
                            solvers.forEach(StratumSolver::stop);
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    
                    Logger.log("Cycle " + workCycleCount + " completed - " + completedThreads + "/" + threads.size() + " threads finished normally");
                    
                    // Clear thread lists for next iteration
                    threads.clear();
                    // Clearing both lists makes the next cycle join only its own threads.
                    // startedThreads keeps every thread from every cycle for the final removeAll.
                    solvers.clear();
                    
                    // Update work timestamp and continue mining
                    currentWork.updateNTime();
                    
                } catch (Exception e) {
                    // Any exception in a cycle is logged, and the loop tries again with the same
                    // job if it is still current.
                    Logger.log("Error in work cycle " + workCycleCount + ": " + e.getMessage());
                }
            }
            
            Logger.log("Mining thread finished for job: " + work.getJobId() + " after " + workCycleCount + " cycles");
            // Removes only the threads this mining thread started, leaving any that a newer mining
            // thread has already added.
            solverThreads.removeAll(startedThreads);
        }, "Mining-Thread-" + work.getJobId());
        
        Logger.log("Starting mining thread for job: " + work.getJobId());
        miningThread.start();
        // The field is assigned only after start. The local variable of the same name shadows it
        // inside this method, so the next handleNewWork sees this thread through the field.
        this.miningThread = miningThread;
    }

    private void stopSolvers(CountDownLatch latch) {
        Logger.log("Stopping " + solverThreads.size() + " active solver threads");
        synchronized (solverThreads) {
            int interruptedCount = 0;
            for (Thread t : solverThreads) {
                if (t.isAlive()) {
                    t.interrupt();
                    interruptedCount++;
                }
            }
            Logger.log("Interrupted " + interruptedCount + " solver threads");
        }
        // Counted down only after every live thread has been interrupted, so callers that await
        // the latch know the interrupts were sent.
        latch.countDown();
    }

    public void setWorkHandler() {
        Logger.log("Setting up work handler");
        // The anonymous handler forwards each client callback to the matching method of this
        // miner, including stop.
        this.client.setWorkHandler(new WorkHandler() {
            @Override
            public void handleNewWork(StratumWork work) {
                StratumMiner.this.handleNewWork(work);
            }

            @Override
            public void stop() {
                Logger.log("Work handler stop requested");
                StratumMiner.this.stop();
            }

            @Override
            public void handleSubmitSuccess() {
                StratumMiner.this.handleSubmitSuccess();
            }

            @Override
            public void handleSubmitFailure(String error) {
                StratumMiner.this.handleSubmitFailure(error);
            }
        });
    }

    public void handleSubmitSuccess() {
        accepted.incrementAndGet();
        // Counted in the total together with rejections from handleSubmitFailure.
        shares.incrementAndGet(); // Keep total shares count
        if (rejectionMonitor != null) {
            // Successful shares are reported to the monitor so it can weigh them against
            // rejections.
            rejectionMonitor.recordSuccessfulShare();
        }
        Logger.log("Share accepted - Total accepted: " + accepted.get());
        Console.output("@|green Share accepted|@");
    }

    public void handleSubmitFailure(String error) {
        rejected.incrementAndGet();
        shares.incrementAndGet(); // Keep total shares count
        if (rejectionMonitor != null) {
            // Each rejection is reported to the monitor, whose callback may trigger
            // handleRejectionRestart.
            rejectionMonitor.recordRejection();
        }
        Logger.log("Share rejected: " + error + " - Total rejected: " + rejected.get());
        Console.output("@|red Share rejected: " + error + "|@");
    }

    public void handleError(String error) {
        Logger.log("Stratum error occurred: " + error);
        // Only logs and prints; no counter changes.
        Console.output("@|red Stratum error: " + error + "|@");
    }

    private void printStats() {
        long cyclesInWindow = cycleCount.get() - cycleCountAtLastStats.get();
        long solutionsInWindow = solutionCount.get() - solutionCountAtLastStats.get();
        // Whole seconds since start, truncated by integer division.
        long runtime = (System.currentTimeMillis() - startTime) / 1000;
        long elapsed = runtime - runtimeAtLastStats.get();
        // Integer math gives kilocycles per second over the window since the last stats line. For
        // example, 45,000,000 cycles in 10 seconds gives 4,500,000 / 1000 = 4500, while 9,999
        // cycles in 10 seconds truncates to 0.
        long cyclespeed = (cyclesInWindow / elapsed) / 1000;
        // Floating-point division, so 3 solutions in 10 seconds shows as 0.30.
        double solspeed = ((double) solutionsInWindow / elapsed);
        
        // Called about once per second from start, so this prints when runtime lands on a multiple
        // of 30, for example 30 or 60.
        if (runtime % 30 == 0) {
            Console.output("Instance ID: " + Logger.getInstanceId());
        }
        
        // STATS_INTERVAL / 1000 is 10, so a stats line appears when runtime is a multiple of 10.
        if (runtime % (STATS_INTERVAL / 1000) == 0) {
            Console.output(String.format(
                    "Miner Stats: %d cycles, %d solutions, %d Verify errors, %d kcycles/s, %.2f Sol/s",
                    cycleCount.get(), solutionCount.get(), errorCount.get(), cyclespeed, solspeed
            ));
            Console.output(String.format(
                    "Pool Stats: %d shares (%d Accepted, %d Rejected).",
                    shares.get(), accepted.get(), rejected.get()
            ));
            
            // Log detailed pool stats every 60 seconds
            if (runtime % 60 == 0) {
                Logger.log("Stats - Active threads: " + solverThreads.size() + 
                    ", Cycles: " + cycleCount.get() + ", Solutions: " + solutionCount.get() +
                    ", Shares: " + shares.get() + " (A:" + accepted.get() + "/R:" + rejected.get() + ")");
            }
            // The snapshots move only when a line is printed, so each rate covers the time since
            // the previous printed line. For example, prints at 10 s and 20 s give elapsed = 10.
            cycleCountAtLastStats.set(cycleCount.get());
            runtimeAtLastStats.set(runtime);
            solutionCountAtLastStats.set(solutionCount.get());
        }
    }

    /**
     * A second call while running only logs and returns. Otherwise the call blocks the caller in
     * the stats loop until cleanup clears running.
     */
    public void start() {
        if (running) {
            Logger.log("Miner already running, ignoring start request");
            return;
        }
        
        Logger.log("Starting miner");
        try {
            running = true;
            startTime = System.currentTimeMillis();

            // Start rejection monitoring
            if (rejectionMonitor != null) {
                rejectionMonitor.start();
            }

            Logger.log("Connecting to stratum server");
            // Work starts arriving through the work handler only after this connection.
            client.connect();
            Logger.log("Connected to stratum server, entering main loop");

            while (running) {
                Thread.sleep(1000);
                printStats();
            }
        } catch (StratumException e) {
            Logger.log("Stratum exception in main loop: " + e.getMessage());
            // handleFatalError runs cleanup and stop, and the finally block then runs cleanup
            // again, so cleanup runs twice on these paths.
            handleFatalError(e);
        } catch (InterruptedException e) {
            Logger.log("Main loop interrupted");
            handleFatalError(e);
        } finally {
            Logger.log("Main loop ended, performing cleanup");
            cleanup();
        }
    }

    /**
     * Interrupts the mining thread and all tracked solvers but leaves running as it is. The loop
     * in start keeps going until cleanup clears the flag.
     */
    public void stop() {
        Logger.log("Stop requested");
        if (miningThread != null && miningThread.isAlive()) {
            Logger.log("Interrupting main mining thread");
            miningThread.interrupt();
        }
        CountDownLatch stopLatch = new CountDownLatch(1);
        stopSolvers(stopLatch);
        try {
            stopLatch.await();
            Logger.log("All solver threads stopped");
        } catch (InterruptedException e) {
            Logger.log("Interrupted while stopping solvers");
            Thread.currentThread().interrupt();
        }
    }

    private void handleFatalError(Exception e) {
        Logger.log("Fatal error occurred: " + e.getMessage());
        Console.output("@|red Fatal error: " + e.getMessage() + "|@");
        cleanup();
        // Because cleanup has already emptied solverThreads, the stop that follows mostly
        // interrupts the mining thread.
        stop();
    }

    public void cleanup() {
        Logger.log("Cleanup started - stopping " + solverThreads.size() + " threads");
        // Clearing the flag ends the loop in start at its next one-second wake-up.
        running = false;

        // Stop rejection monitoring
        if (rejectionMonitor != null) {
            rejectionMonitor.cleanup();
        }

        int stoppedThreads = 0;
        for (Thread thread : solverThreads) {
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
                try {
                    // Each join is capped at one second, so cleanup waits about one second at most
                    // per live solver thread.
                    thread.join(1000);
                    stoppedThreads++;
                } catch (InterruptedException e) {
                    Logger.log("Interrupted while joining thread: " + thread.getName());
                    Thread.currentThread().interrupt();
                }
            }
        }
        Logger.log("Stopped " + stoppedThreads + " threads during cleanup");
        // Threads still running after their join timeout are no longer tracked once the list is
        // cleared.
        solverThreads.clear();

        if (client != null) {
            Logger.log("Cleaning up stratum client");
            client.cleanup();
        }
        Logger.log("Cleanup completed");
        System.gc();
    }

    private static void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("StratumMiner",
                "JTMiner - Stratum Mining Client\n\nOptions:",
                options,
                "\nExamples:\n" +
                        "  java -jar jtminer.jar -h pool.example.com -P 3333 -u worker1\n" +
                        "  java -jar jtminer.jar -h pool.example.com -P 3333 -u worker1 -X -D\n" +
                        "\nNote: Use -X to enable detailed file logging, -D for debug console output"
        );
    }

    /**
     * If argument parsing fails, the constructor throws and miner stays null, so only the message
     * and exit status 1 follow. The help option exits with status 0 inside the constructor.
     */
    public static void main(String[] args) {
        Logger.log("Application starting");
        StratumMiner miner = null;
        try {
            miner = new StratumMiner(args);
            miner.start();
        } catch (Exception e) {
            Logger.log("Fatal error in main: " + e.getMessage());
            Console.output("@|red Fatal error: " + e.getMessage() + "|@");
            if (miner != null) {
                miner.cleanup();
            }
            System.exit(1);
        } finally {
            Logger.log("Application shutting down");
        }
    }

    /**
     * These are the callbacks the client invokes. setWorkHandler installs an implementation that
     * forwards each one to this miner.
     */
    public interface WorkHandler {
        void handleNewWork(StratumWork work);

        void stop();

        void handleSubmitSuccess();

        void handleSubmitFailure(String error);
    }

    /**
     * Immutable once built. The fields are read directly by the constructor and initializeClient.
     */
    private static class MinerConfig {
        final String host;
        final int port;
        final String username;
        final String password;
        final int threads;

        private MinerConfig(Builder builder) {
            this.host = builder.host;
            this.port = builder.port;
            this.username = builder.username;
            this.password = builder.password;
            this.threads = builder.threads;
        }

        static Builder builder() {
            return new Builder();
        }

        static class Builder {
            private String host;
            private int port;
            private String username;
            private String password;
            private int threads;

            Builder host(String host) {
            	// An empty host string is replaced by a fixed default host. Any other value,
            	// including one with a leftover scheme, is kept as given.
            	if ("".equals(host))
            		this.host = "tht.miningpool.example";
         		else
            		this.host = host;
                return this;
            }

            Builder port(int port) {
                this.port = port;
                return this;
            }

            Builder username(String username) {
                this.username = username;
                return this;
            }

            Builder password(String password) {
                this.password = password;
                return this;
            }

            Builder threads(int threads) {
                this.threads = threads;
                return this;
            }

            MinerConfig build() {
                return new MinerConfig(this);
            }
        }
    }
}
