package reactor.blockhound.integration;

import io.vavr.Function0;

import reactor.blockhound.BlockHound;

/**
 * The platform's BlockHound integration: a thread is non-blocking while its FLAG is true, so a
 * blocking call made then is reported, but for making random ids; allowBlocking runs one call with
 * the flag off.
 */
public class DefaultBlockHoundIntegration implements BlockHoundIntegration {
	/**
	 * An unset value reads as null and is treated like false.
	 */
	public static final ThreadLocal<Boolean> FLAG = new ThreadLocal<>();

	/**
	 * The dynamic predicate makes every thread's state be checked on each call, so a change to
	 * FLAG takes effect at once.
	 */
	@Override
	public void applyTo(BlockHound.Builder builder) {
		// Random ids are made on non-blocking paths on purpose; UUID.randomUUID reads the system's
		// random source.
		builder.allowBlockingCallsInside("java.util.UUID", "randomUUID")
				.addDynamicThreadPredicate(thread -> true)
				.nonBlockingThreadPredicate(current -> current.or(thread -> Boolean.TRUE.equals(FLAG.get())));
	}

	public static <T> T allowBlocking(Function0<T> call) {
		// The old value, even null, is restored in finally, so nested calls leave the outer
		// setting in place.
		Boolean toReset = FLAG.get();
		try {
			FLAG.set(false);
			return call.apply();
		} finally {
			FLAG.set(toReset);
		}
	}
}
