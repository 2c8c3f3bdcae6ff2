/*
 * Runs one payment on its own thread after a 7 second delay and records the outcome per instance
 * in success and paidAmount; the static done flag tells pollers it finished.
 */
package app.score;

/**
 * 上传分数
 */
public final class ScoreUploader implements Runnable{
	
	private PayOrder 		payOrder = null;
	private int				amount = 0;
	//是否已完成
	public static boolean	done = false;
	//有效点数
	public int				paidAmount = 0;
	//是否成功
	public boolean			success = false;
	
	private static Thread		thread = null;
	
	public ScoreUploader( PayOrder order, int amount ) {
		payOrder = order;
		this.amount = amount;
	}

	/**
	 * 启动线程--线行支付业务
	 */
	public final void run() {
		
		try {
			Thread.sleep(7000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if ( amount != 0 ) {
			// Amounts are in hundreds: 300 gives times 1 and remain 1, so 200 is paid and then
			// 100, stopping at the first failure.
			int times = amount / 100 / 2;
			int remain = (amount / 100) % 2;
			
			if ( times > 0 ) {
				System.out.println(1);
				success = payOrder.pay( 200 );
				System.out.println(0);
				if ( success ) {
					paidAmount += 200;
				} else {
					done = true;
					return;
				}
			}
			
			if ( remain > 0 ) {
				success = payOrder.pay( 100 );
				if ( success ) {
					paidAmount += 100;
				} else {
					done = true;
					return;
				}
			}
		} else {
			// Zero, which ScoreCanvas passes, makes a single pay(0) call.
			success = payOrder.pay( 0 );
		}
		
		done = true;
	}
	
	/**
	 * 启动支付线程
	 */
	public final void start() {
		// Cleared before the thread starts so a poller does not see the previous run's result.
		done = false;
		thread = new Thread( this );
		thread.start();
	}
	
	
}
