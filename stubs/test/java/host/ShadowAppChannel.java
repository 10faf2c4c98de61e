/*
 * Stand-in for the game's native code (libcocos2dcpp): it takes AppChannel's native calls and
 * records each one with its arguments, for runs and tests to read.
 */
package host;

import com.alvivia.legionmania.AppChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppChannel.class)
public class ShadowAppChannel {
	private static final List<String[]> calls = new CopyOnWriteArrayList<>();

	/** Each call the game received, in order: the method's name, then its arguments; a run may clear it. */
	public static List<String[]> calls() {
		return calls;
	}

	/** The arguments of each call of the method. */
	public static List<String[]> calls(String method) {
		List<String[]> found = new ArrayList<>();
		for (String[] call : calls) {
			if (call[0].equals(method)) {
				found.add(Arrays.copyOfRange(call, 1, call.length));
			}
		}
		return found;
	}

	private static void record(String... call) {
		calls.add(call);
	}

	@Implementation
	protected static void onAndroidPay(String productId, String orderInfo) {
		record("onAndroidPay", productId, orderInfo);
	}

	@Implementation
	protected static void onCreateAndroidPay(String orderId, String productId) {
		record("onCreateAndroidPay", orderId, productId);
	}

	@Implementation
	protected static void onPayStart() {
		record("onPayStart");
	}

	@Implementation
	protected static void onPayEnd() {
		record("onPayEnd");
	}

	@Implementation
	protected static void onLoginCancel() {
		record("onLoginCancel");
	}

	@Implementation
	protected static void onResume() {
		record("onResume");
	}

	@Implementation
	protected static void onLogoutEnd() {
		record("onLogoutEnd");
	}

	@Implementation
	protected static void onLoginEnd(String unionId, String uid, String username) {
		record("onLoginEnd", unionId, uid, username);
	}
}
