/* Stand-in for Xaero's World Map MapRunner: the map thread's body, running the processor until the session stops it. */
package xaero.map;

public class MapRunner implements Runnable {
	private final MapProcessor processor;
	private volatile boolean stopped;

	public MapRunner(MapProcessor processor) { this.processor = processor; }

	@Override
	public void run() { processor.run(this); }

	public boolean isStopped() { return stopped; }

	public void stop() { stopped = true; }
}
