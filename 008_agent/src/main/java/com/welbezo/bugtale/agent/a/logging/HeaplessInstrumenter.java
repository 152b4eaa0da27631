/*
 * Runs as a separate process that instruments class files passed through directories under the
 * prefix given in its arguments. main installs a SIGWINCH handler, creates the ready, input, temp
 * and output paths, and starts five worker threads. On each pending scan request it moves files
 * from input to temp and queues them. Each worker reads one queued file's header and class bytes,
 * calls TT.transformClass, and writes the result together with the frame metadata gathered through
 * the static callbacks into output. The metadata in instInfoHolder is cleared after every class,
 * so the transform and the write must run on the same worker before that reset.
 */
package com.welbezo.bugtale.agent.a.logging;
import com.welbezo.bugtale.agent.instrumentation.tvm.TC;
import com.welbezo.bugtale.agent.instrumentation.tvm.TC$B;

import com.welbezo.bugtale.agent.FileUtil;
import com.welbezo.bugtale.agent.instrument2.AodiKind;
import com.welbezo.bugtale.agent.instrument2.LiveFileWatcher;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import sun.misc.Signal;

public class HeaplessInstrumenter implements Runnable {

	/**
	 * Shared by all workers so frame indexes stay unique across classes; incrementAndGet makes the
	 * first index 1.
	 */
	private static final AtomicLong frameCounter = new AtomicLong(0L);
	private static final ThreadInstInfo instInfoHolder = new ThreadInstInfo();
	/**
	 * Volatile because the main loop and every worker poll it; it is set when a worker fails or
	 * after the main loop exits.
	 */
	private static volatile boolean stopped = false;

	private static File outputDir = null;
	/**
	 * Count of pending scan requests; the main loop handles at most one per pass and decrements it
	 * afterwards.
	 */
	protected static AtomicInteger pendingSignals = new AtomicInteger(0);

	/**
	 * wakeLock paces the main loop, while queueLock is where idle workers wait for new files.
	 */
	private static final Object wakeLock = new Object();
	private static final Object queueLock = new Object();
	private static final ConcurrentLinkedQueue pendingFiles = new ConcurrentLinkedQueue();

	public static void main(String[] args) {
		try {
			TC$B assistantsBuilder = new TC$B(args);
			String classPrefix = args[TC$B.argvClasspathIndex];
			LiveFileWatcher watcher = new LiveFileWatcher(classPrefix);
			// If the watcher is already dead, the process exits before creating the ready file or
			// starting any workers.
			if (!watcher.isAlive()) {
				return;
			}

			// The signal handler is installed before the ready file appears, so a SIGWINCH sent
			// once the file is seen is not missed.
			markReady(classPrefix);
			TT.configure(assistantsBuilder);
			if (!TT.config.lM) {
				LocalsFrameGen.generate(TT.config.bC, TT.config.fOl,
						TT.config.fIl, TT.config.fLl,
						TT.config.fFl, TT.config.fDl,
						TT.config.lfOl, TT.config.lfIl,
						TT.config.lfLl, TT.config.lfFl,
						TT.config.lfDl);
			}

			System.err.println("[TAKIPI] Inst. process TT initialized: " + TT.config);

			HeaplessInstrumenter instrumenter = new HeaplessInstrumenter();
			// All five threads share one instrumenter instance and run the same worker loop.
			Thread[] threads = new Thread[5];
			for (int i = 0; i < threads.length; ++i) {
				threads[i] = new Thread(instrumenter);
				threads[i].start();
			}

			File input = new File(classPrefix, "input");
			File temp = new File(classPrefix, "temp");
			outputDir = new File(classPrefix, "output");

			input.mkdirs();
			temp.mkdirs();
			outputDir.mkdirs();

			// Scans the input directory whenever a SIGWINCH arrives; keeps going until the watcher dies and the queue drains.
			while (!stopped) {
				if (!watcher.isAlive()) {
					if (pendingFiles.isEmpty()) {
						break;
					}

					// Once the watcher is gone but files are still queued, a scan is forced on
					// every pass until the workers empty the queue.
					pendingSignals.set(1);
				}

				if (pendingSignals.get() > 0) {
					scanInputDir(input, temp);

					signalWorkers(false);
					pendingSignals.decrementAndGet();
				}

				synchronized (wakeLock) {
					// The bounded wait means the watcher's liveness is rechecked about every 250
					// ms, even when no signal arrives.
					timedWait(wakeLock, 250L);
				}
			}

			stopped = true;
			// Passing true wakes workers even when the queue is empty, so idle waiters see stopped
			// and return.
			signalWorkers(true);

			for (int i = 0; i < threads.length; ++i) {
				try {
					threads[i].join();
				} catch (Throwable t) {
					System.err.println("[TAKIPI] Error in heapless instrumentation process, thread " + threads[i].getId());
					t.printStackTrace();
				}

			}
		} catch (Throwable t) {
			System.err.println("[TAKIPI] Error in heapless instrumentation process, thread " +
					Thread.currentThread().getId());
			t.printStackTrace();
		}
	}

	public static void clearInstInfo() {
		instInfoHolder.remove();
	}

	/**
	 * Allocates a new global index and records the offset and owner under it; for example, the
	 * first call in the process returns 1.
	 */
	public static long getFrameIndex(int offset, String owner) {
		long index = frameCounter.incrementAndGet();
		InstFrameInfo inst = new InstFrameInfo(offset, owner);
		((InstInfo) instInfoHolder.get()).frames.put(Long.valueOf(index), inst);
		return index;
	}

	/**
	 * Same as getFrameIndex, but the caller supplies the index and no new one is taken from the
	 * counter.
	 */
	public static void addFrameIndex(int offset, String owner, long index) {
		InstFrameInfo inst = new InstFrameInfo(offset, owner);
		((InstInfo) instInfoHolder.get()).frames.put(Long.valueOf(index), inst);
	}

	/**
	 * Reads from the array filled from the input file header by the worker loop.
	 */
	public static int getAodiIndex(int aodiKind) {
		int index = ((InstInfo) instInfoHolder.get()).aodiIndexes[AodiKind.kindIndexFor(aodiKind)];
		return index;
	}

	public static void setClassHasMethodHandleInvokeCalls() {
		((InstInfo) instInfoHolder.get()).hasMethodHandleCalls = true;
	}

	public static void setClassLocalsDiscarded() {
		((InstInfo) instInfoHolder.get()).localsDiscarded = true;
	}

	public static void setClassVersion(int version) {
		((InstInfo) instInfoHolder.get()).classVersion = version;
	}

	/**
	 * Silently ignored when no frame was registered under frameIndex.
	 */
	public static void registerLocalsTable(int frameIndex, int[] localSlots, String[] localNames,
			int scopeStart, int scopeEnd) {
		InstFrameInfo inst = (InstFrameInfo) ((InstInfo) instInfoHolder.get()).frames.get(Long.valueOf(frameIndex));
		if (inst == null) {
			return;
		}

		inst.localNames = localNames;
		inst.localSlots = localSlots;
		inst.scopeStart = scopeStart;
		inst.scopeEnd = scopeEnd;
	}

	private static void markReady(String classPrefix) {
		WinchHandler handler = new WinchHandler(wakeLock);
		Signal.handle(new Signal("WINCH"), handler);

		File readyFile = new File(classPrefix, "ready");

		try {
			readyFile.createNewFile();
		} catch (IOException e) {
			System.exit(1);
		}
	}

	/**
	 * The parameter shadows the field; with false, nothing is notified while the queue is empty.
	 */
	private static void signalWorkers(boolean stopped) {
		if (pendingFiles.isEmpty() && !stopped) {
			return;
		}
		try {
			synchronized (queueLock) {
				queueLock.notifyAll();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void scanInputDir(File inputDir, File tempDir) {
		try {
			File[] files = inputDir.listFiles();
			if (files == null) {
				System.err.println(
						"[TAKIPI] WARN Inst. scanDisk I/O error occured while listing " + inputDir.getAbsolutePath()
								+ ". directory might have been deleted.");
				return;
			}
			for (File classFile : files) {
				File dest = new File(tempDir, classFile.getName());
				// A file that cannot be renamed stays in input and is retried on the next scan.
				if (!classFile.renameTo(dest)) {
					continue;
				}

				classFile.delete();
				pendingFiles.add(dest);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void timedWait(Object lock, long timeout) {
		try {
			lock.wait(250L);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * An interrupt is only printed; callers loop and re-poll, so a spurious wakeup does no harm.
	 */
	private static void await(Object lock) {
		try {
			lock.wait();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (!stopped) {
			File inputFile = (File) pendingFiles.poll();
			// Polls again under queueLock before waiting, so a file queued and notified before the
			// lock was taken is still picked up.
			if (inputFile == null) {
				synchronized (queueLock) {
					inputFile = (File) pendingFiles.poll();
					while (true) {
						if (stopped || inputFile != null) {
							break;
						}
						await(queueLock);

						inputFile = (File) pendingFiles.poll();
					}
				}
			}
			// A worker still processes a file it polled after stopped was set; it returns only
			// when it holds nothing.
			if (stopped && inputFile == null) {
				return;
			}
			DataInputStream in = null;
			String className = null;
			try {
				if ((inputFile == null) || (!inputFile.exists())) {
					continue;
				}
				in = new DataInputStream(new FileInputStream(inputFile));

				// The input layout is: hashBits, classVersion, KIND_NINE-1 aodi ints, a name
				// length and its bytes, six flag bytes where 1 means true, then a buffer length
				// and the class bytes.
				int hashBits = in.readInt();
				int classVersion = in.readInt();
				for (int i = 0; i < AodiKind.KIND_NINE - 1; ++i) {
					((InstInfo) instInfoHolder.get()).aodiIndexes[i] = in.readInt();
				}

				int classNameSize = in.readInt();

				byte[] data = new byte[classNameSize];
				in.read(data);

				className = new String(data);
				boolean isObject = in.readByte() == 1;
				boolean immutable = in.readByte() == 1;
				boolean interfaceClass = in.readByte() == 1;
				boolean logMethods = in.readByte() == 1;
				boolean interceptMain = in.readByte() == 1;
				boolean inliningDisabled = in.readByte() == 1;

				int bufferSize = in.readInt();

				byte[] arg = new byte[bufferSize];
				in.read(arg);

				in.close();

				// The input is deleted before transforming, so a failure after this point leaves
				// no copy in temp.
				inputFile.delete();

				byte[] instrumented = TT.transformClass(classVersion, className, arg,
						isObject, immutable, interfaceClass, logMethods, new String[0], null, new String[0],
						hashBits, interceptMain, inliningDisabled, false);

				File destFile = new File(outputDir, inputFile.getName());

				// Writing here, before clearInstInfo runs in finally, lets writeInstToFile read
				// this class's frames and flags.
				writeInstToFile(outputDir.toString(), destFile.toString(), instrumented);
			} catch (Throwable t) {
				System.err.println("[TAKIPI] Failed instrumenting class " + className);
				t.printStackTrace();

				// Any failure stops the whole process: the main loop and the other workers all
				// exit on this flag.
				stopped = true;
				break;
			} finally {
				clearInstInfo();
				closeQuietly(in);
			}

		}
	}

	private static void closeQuietly(Closeable item) {
		if (item != null)
			try {
				item.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
	}

	/**
	 * Output layout: class length and bytes, a frame count, then per frame its long index, offset,
	 * name length and bytes, scopeStart, scopeEnd, a slot count with its ints, and a name count
	 * with each name's length and bytes; it ends with three ints for method-handle calls,
	 * discarded locals and classVersion.
	 */
	public static void writeInstToFile(String cachedClassPrefix, String absolutePath, byte[] instData)
			throws IOException {
		DataOutputStream out = null;
		try {
			File destFile = new File(absolutePath);
			// An existing output is left untouched, so the first completed write for a name wins.
			if (destFile.exists()) {
				return;
			}

			// Written to a temporary file first and moved into place once complete.
			File tempFile = new File(absolutePath + "." + UUID.randomUUID() + ".temp");
			out = new DataOutputStream(
					FileUtil.openFileForWrite(TT.config.cP, tempFile, TT.config.eNC));

			out.writeInt(instData.length);
			out.write(instData);
			out.writeInt(((InstInfo) instInfoHolder.get()).frames.size());
			for (Map.Entry entry : (Set<Map.Entry>) ((InstInfo) instInfoHolder.get()).frames.entrySet()) {
				out.writeLong(((Long) entry.getKey()).longValue());

				InstFrameInfo instFrameInfo = (InstFrameInfo) entry.getValue();
				out.writeInt(instFrameInfo.offset);

				byte[] data = instFrameInfo.name.getBytes();
				out.writeInt(data.length);
				out.write(data);

				out.writeInt(instFrameInfo.scopeStart);
				out.writeInt(instFrameInfo.scopeEnd);

				// A null array is written as a zero count, so readers always find a count field.
				if (instFrameInfo.localSlots != null)
					out.writeInt(instFrameInfo.localSlots.length);
				else
					out.writeInt(0);

				for (int i = 0; i < (instFrameInfo.localSlots != null ? instFrameInfo.localSlots.length : 0); ++i) {
					out.writeInt(instFrameInfo.localSlots[i]);
				}

				if (instFrameInfo.localNames != null)
					out.writeInt(instFrameInfo.localNames.length);
				else {
					out.writeInt(0);
				}
				for (int i = 0; i < (instFrameInfo.localNames != null ? instFrameInfo.localNames.length : 0); ++i) {
					data = instFrameInfo.localNames[i].getBytes();
					out.writeInt(data.length);
					out.write(data);
				}
			}

			out.writeInt(((InstInfo) instInfoHolder.get()).hasMethodHandleCalls ? 1 : 0);
			out.writeInt(((InstInfo) instInfoHolder.get()).localsDiscarded ? 1 : 0);
			out.writeInt(((InstInfo) instInfoHolder.get()).classVersion);

			out.close();

			// If another writer finished first, this temp copy is discarded instead of replacing
			// the existing file.
			if (destFile.exists()) {
				tempFile.delete();
			} else if (tempFile.renameTo(destFile)) {
				tempFile.delete();
			}
		} finally {
			closeQuietly(out);
		}
	}

}
