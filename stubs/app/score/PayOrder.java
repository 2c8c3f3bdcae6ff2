package app.score;

/**
 * Stand-in for the SMS billing SDK's PayOrder (an outside billing service that is not rebuilt here).
 * It sends no message and answers unpaid; only a test's own call to answerPaid(true) makes it answer paid.
 */
public class PayOrder {

	private static boolean paid = false;

	public PayOrder(String serviceId) {
	}

	public PayOrder(String serviceId, String account, String points) {
	}

	/** Charges fen (0 = a free score upload); true when the charge went through. */
	public boolean pay(int fen) {
		return paid;
	}

	/** For tests only: what pay() answers from now on. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}
}
