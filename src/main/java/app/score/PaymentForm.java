/*
 * Runs an in-game purchase paid by SMS as a form. startPayment picks a purchase type, sets its
 * offer text and shows OK/Cancel. A separate thread running run() then polls every 300 ms.
 * commandAction only records which command was pressed, and run acts on it by state: 1 confirm, 5
 * extra confirm for type 1, 2 waiting on a ScoreUploader, 3 result. A paid amount above zero
 * applies the matching reward to the battle, items or gold, or stores it in the "qqpay" record.
 */
package app.score;

import dorvaTor.AnimatedSprite;
import dorvaTor.BattleScreen;
import dorvaTor.GameCanvas;
import dorvaTor.GameMIDlet;
import dorvaTor.Item;
import dorvaTor.MainCanvas;
import dorvaTor.Menu;
import dorvaTor.Screen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class PaymentForm extends Form implements Runnable, CommandListener {
	private boolean finished = false;
	private int state = -1;
	/**
	 * Set by commandAction on the UI thread to 1 for OK or 2 for Cancel; run reads it once per
	 * pass and resets it to 0, so each press is handled at most once.
	 */
	private int pendingCommand = 0;

	private MainCanvas mainCanvas = null;
	private BattleScreen battle = null;

	/**
	 * Purchase type 1 to 11 from startPayment, selecting offer text, price and reward; -1 means
	 * none chosen.
	 */
	private int payType = -1;
	private PayOrder payOrder = null;
	private ScoreUploader uploader = null;

	private Command okCommand = null;
	private Command cancelCommand = null;
	private StringItem label = null;

	private static Font font;
	static {
		PaymentForm.font = Font.getDefaultFont();
		PaymentForm.font.getHeight();
	}

	/**
	 * Paid message count loaded by hasEnoughSms from byte 0 of the "qqpay" record, used to number
	 * the next message.
	 */
	private int smsCount = 0;

	/**
	 * Leaves commands, label and canvas null; only the two-argument constructor prepares the form
	 * for startPayment.
	 */
	public PaymentForm() {
		super("");
	}

	public PaymentForm(MainCanvas canvas, BattleScreen battle) {
		super("");
		this.okCommand = new Command("确定", Command.OK, 1);
		this.cancelCommand = new Command("取消", Command.BACK, 1);
		this.label = new StringItem("", "", 0);
		this.setCommandListener(this);
		this.mainCanvas = canvas;
		this.battle = battle;
		this.payOrder = new PayOrder("015");
		reset();
	}

	/**
	 * Clears finished so a new run loop can start; startPayment calls it before storing the new
	 * type.
	 */
	private void reset() {
		this.finished = false;
		this.payType = -1;
	}

	public final void run() {
		try {
			while (!finished) {
				int cmd = pendingCommand;
				pendingCommand = 0;
				stateSwitch: switch (state) {
				case 1:
					switch (cmd) {
					case 1:
						System.out.println(new StringBuffer("stage : ")
								.append(this.state).toString());

						// Type 1 needs two messages: with one already stored, hasEnoughSms sets
						// smsCount to 1 and the text asks for message 2, then state 5 confirms
						// again.
						if (payType == 1) {
							hasEnoughSms();
							int count = smsCount + 1;
							label.setText(new StringBuffer("现在发送第").append(
									count).append(
									"条,信息费2元/条(不含通讯费),是否发送?")
									.toString());

							// setState has no case for 5, so the OK and Cancel commands from state
							// 1 stay and only the label changes.
							setState(5);
						} else {
							// Other types send at once, e.g. price 200 for type 4, and state 2
							// then waits for the uploader.
							int price = priceFor(payType);
							uploader = new ScoreUploader(payOrder, price);
							uploader.start();
							setState(2);
							sleep(300);
						}
						break;
					case 2:
						finished = true;
						returnToGame();
					}

					break;
				case 2:
					label.setText("短信发送中...");
					// done is static on ScoreUploader while paidAmount comes from this instance;
					// an amount of 0 or less skips every reward but still shows result text.
					if (ScoreUploader.done) {
						int sentCount = uploader.paidAmount;
						if (sentCount > 0)
							switch (payType) {
							case 5:
								// Type 5 sets each pooled item, and each item held by units not on
								// side 2, to its template's rarity.
								for (int i = 0; i < Item.pool.size(); i++) {
									Item item = (Item) Item.pool.elementAt(i);
									item.level = item.template.rarity;
								}
								for (int i = 0; i < battle.units.size(); i++) {
									GameCanvas unit = (GameCanvas) battle.units
											.elementAt(i);
									if ((unit == null) || (unit.side == 2))
										continue;
									for (int j = 0; j < unit.hand.size(); j++) {
										Item item = (Item) unit.hand
												.elementAt(j);
										item.level = item.template.rarity;
									}
								}
								break;
							case 4:
								GameCanvas.addGold(100000);
								break;
							case 6:
								for (int i = 0; i < battle.units.size(); i++) {
									GameCanvas unit = (GameCanvas) battle.units
											.elementAt(i);
									if ((unit == null) || (unit.side == 2)
											|| (unit.hp == unit.stats[6]))
										continue;
									// Type 6 restores hp to stats[6] for units not on side 2; only
									// when battle.unitAt finds its tile empty is the unit's state
									// reset, busy flag 1 cleared and effect 39 queued.
									unit.hp = unit.stats[6];
									if (battle.unitAt(unit.tileX, unit.tileY) != null)
										continue;
									unit.state = 0;
									unit.clearBusy((byte) 1);
									AnimatedSprite sprite = AnimatedSprite
											.createEffect(unit.sprite.offsetX,
													unit.sprite.offsetY, (byte) 39);
									BattleScreen.pendingSprites
											.addElement(sprite);
								}
								break;
							case 2:
								markPurchased(1);
								break;
							case 3:
								markPurchased(2);
								break;
							case 1:
								recordPayment(sentCount);
								break;
							case 7:
								markPurchased(3);
								break;
							case 8:
								markPurchased(4);
								break;
							case 10:
								markPurchased(5);
								break;
							case 9:
								System.out.println(battle.currentItem);
								if (battle.currentItem != null)
									Item.pool.addElement(battle.currentItem);
								break;
							case 11:
								// Type 11 increments the player's turn value and opens an upgrade
								// menu; clearing currentPlayer makes a later pass skip this.
								if (battle.currentPlayer != null) {
									GameCanvas player = battle.currentPlayer;
									player.turn += 1;
									Menu menu = battle.createUpgradeMenu(
											GameCanvas
													.growthTable(battle.currentPlayer
															.growthType()),
											battle.currentPlayer, false);
									Screen.canvas.setScene(menu);
									battle.currentPlayer = null;
								}
								break;
							}
						switch (payType) {
						case 1:
							int paidCount;
							// Read after recordPayment, so with 200 paid and one message stored
							// earlier the count reaches 2 and the success text leads to state 3.
							if ((paidCount = readSmsCount()) >= 2) {
								label.setText("恭喜你,你已扣费成功2次,可以继续享用本游戏余下所有关卡.");
								break;
							}
							// Below two, 200 paid means this message went through; otherwise the
							// stored count decides whether one or two messages remain.
							if ((sentCount / 200) == 1)
								label
										.setText("已扣费一次, 还需要发送一条短信,信息费2元/条(不含通讯费),才能激活所有关卡!");
							else if (paidCount == 1) {
								label
										.setText("扣费失败\n\n您还需要发送一条短信,信息费2元/条(不含通讯费),才能激活所有关卡.\n\n是否重新发送?");
							} else {
								label
										.setText("扣费失败\n\n您还需要发送两条短信,信息费2元/条(不含通讯费),才能激活所有关卡.\n\n是否重新发送?");
							}
							// back to the confirmation screen, skipping the result screen
							setState(1);
							break stateSwitch;
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
							if (sentCount > 0) {
								label.setText("付费成功.");
							} else {
								label.setText("付费失败!请返回重试.");
							}

						}
						setState(3);
					}
					break;
				case 3:
					if (cmd != 0) {
						finished = true;
						returnToGame();

						break;
					}
					break;
				case 5:
					switch (cmd) {
					case 1:
						int price = priceFor(payType);
						uploader = new ScoreUploader(payOrder, price);
						uploader.start();
						setState(2);
						sleep(300);

						break;
					case 2:
						finished = true;
						returnToGame();
					}
				}

				sleep(300);
			}
		} catch (Exception exception) {
		}
		// An exception also ends the loop; in either case types 6 and 11, which change the battle
		// directly, clear battle.autoSave.
		if ((payType != 6) && (payType != 11))
			return;
		battle.autoSave = false;
	}

	/**
	 * Returns byte 0 of the record sign-extended, or 0 when the record is missing or empty.
	 */
	private static int readSmsCount() {
		byte[] data;
		if ((data = RecordStorage.loadRecord("qqpay")) == null)
			return 0;

		ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);

		DataInputStream dataIn = new DataInputStream(bytesIn);
		try {
			short count;
			return count = (short) dataIn.readByte();
		} catch (Exception exception) {
			return 0;
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ie) {
			return;
		}
	}

	/**
	 * Hands the display back to the main canvas, unpauses it and re-enters its current scene;
	 * callers set finished first so the loop stops.
	 */
	private void returnToGame() {
		Display.getDisplay(GameMIDlet.instance).setCurrent(this.mainCanvas);
		MainCanvas.paused = false;
		MainCanvas.musicDelay = 10;
		this.mainCanvas.currentScene.onEnter();
		this.mainCanvas.currentScene.onUpdate();
	}

	/**
	 * Screen 1 shows the label with OK and Cancel, 2 the label alone so nothing can be pressed
	 * while sending, 3 the label with OK; other values only change state.
	 */
	private void setState(int s) {
		switch (s) {
		case 1:
			deleteAll();
			clearCommands();
			addCommand(this.okCommand);
			addCommand(this.cancelCommand);
			append(this.label);
			System.out.println(new StringBuffer("si : ").append(
					this.label.getText()).toString());
			break;
		case 2:
			this.label.setText("短信发送中...");
			deleteAll();
			clearCommands();
			append(this.label);
			break;
		case 3:
			deleteAll();
			clearCommands();
			append(this.label);

			addCommand(this.okCommand);
		}

		this.state = s;
	}

	private void clearCommands() {
		removeCommand(this.okCommand);
		removeCommand(this.cancelCommand);
	}

	// byte 0 of the "qqpay" record holds the number of paid messages (200 per message)
	private void recordPayment(int sentCount) {
		// For example 400 paid adds 2 to the stored count, 200 adds 1; writeByte keeps only the
		// low 8 bits.
		int unit = sentCount / 200;
		int smsCount = unit + readSmsCount();
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		try {
			dataOut.writeByte(smsCount);
			byte[] updated = RecordStorage.patchRecord(0, bytesOut
					.toByteArray(), "qqpay", 6);
			RecordStorage.saveRecord("qqpay", updated);
		} catch (Exception exception) {
		}
	}

	// bytes 1..5 of the "qqpay" record are purchase flags
	private static void markPurchased(int itemId) {
		// Writes a true byte at offset itemId, so types 2, 3, 7, 8 and 10 set flags 1 to 5 that
		// isPurchased reads.
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		try {
			dataOut.writeBoolean(true);
			byte[] updated = RecordStorage.patchRecord(itemId, bytesOut
					.toByteArray(), "qqpay", 6);
			RecordStorage.saveRecord("qqpay", updated);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Must come before run: sets the offer text and shows state 1. An unknown type keeps the old
	 * label text and prices at 0.
	 */
	public final void startPayment(int type) {
		reset();
		this.payType = type;
		switch (this.payType) {
		case 1:
			this.label
					.setText("永久开通所有关卡.需支付信息费4元,需发送2条短信,2元/条(不含通讯费).");

			break;
		case 2:
			this.label.setText("将等级上限提高到40级.需支付信息费2元,需发送1条短信,2元/条(不含通讯费).");

			break;
		case 5:
			this.label.setText("修复所有武器,需支付信息费2元,需发送1条短信,2元/条(不含通讯费).");

			break;
		case 6:
			this.label.setText("复活全体佣兵,需支付信息费2元,需发送1条短信,2元/条(不含通讯费).");

			break;
		case 3:
			this.label
					.setText("立刻让全体佣兵战斗获得的经验翻倍！ 需支付信息费2元,需发送1条短信,2元/条(不含通讯费).");

			break;
		case 4:
			this.label.setText("兑换100,000金币,需支付信息费2元,需发送1条短信,2元/条(不含通讯费).");

			break;
		case 7:
			this.label
					.setText("立刻让全体佣兵升级时获得最好的属性加成！需支付信息费2元,需发送1条短信,2元/条(不含通讯费).");

			break;
		case 8:
			this.label.setText("所有物品合成成功率提高40%,需支付信息费2元,需发送1条短信,2元/条(不含通讯费).");

			break;
		case 10:
			this.label.setText("打开所有宝箱,需支付信息费2元,需发送1条短信,2元/条(不含通讯费).");

			break;
		case 9:
			this.label.setText("获得超强装备！需支付信息费2元,需发送1条短信,2元/条(不含通讯费).");

			break;
		case 11:
			this.label
					.setText("提升当前人物等级1级,需支付信息费1元,需发送1条短信,1元/条(不含通讯费).");
		}

		System.out.println(new StringBuffer("payType : ").append(this.payType)
				.toString());

		setState(1);
	}

	/**
	 * Used by run for its side effect on smsCount; the result is ignored. A missing record leaves
	 * smsCount unchanged, an empty one sets it to 0.
	 */
	public final boolean hasEnoughSms() {
		byte[] data;
		if ((data = RecordStorage.loadRecord("qqpay")) == null)
			return false;

		ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);

		DataInputStream dataIn = new DataInputStream(bytesIn);
		byte i = 0;
		try {
			i = dataIn.readByte();
		} catch (Exception exception) {
		}
		smsCount = i;
		if (smsCount < 2)
			return false;

		return true;
	}

	/**
	 * Skips itemId bytes, then any nonzero byte reads true; e.g. 2 checks the flag set for type 3.
	 * A missing or short record gives false.
	 */
	public static boolean isPurchased(int itemId) {
		byte[] data;
		if ((data = RecordStorage.loadRecord("qqpay")) == null)
			return false;

		ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);

		DataInputStream dataIn = new DataInputStream(bytesIn);
		try {
			dataIn.skip(itemId);

			return dataIn.readBoolean();
		} catch (Exception exception) {
		}
		return false;
	}

	/**
	 * Amount given to ScoreUploader: 400 for two-message type 1, 100 for type 11, 200 for types 2
	 * to 10, otherwise 0.
	 */
	private static int priceFor(int payType) {
		int price = 0;
		switch (payType) {
		case 1:
			price = 400;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			price = 200;
			break;
		case 9:
			price = 200;
			break;
		case 10:
			price = 200;
			break;
		case 11:
			price = 100;
		}

		return price;
	}

	/**
	 * Runs on the UI thread and only records the press; the work happens in run.
	 */
	public final void commandAction(Command c, Displayable s) {
		if (c == this.okCommand) {
			this.pendingCommand = 1;
		} else if (c == this.cancelCommand) {
			this.pendingCommand = 2;
		}
	}
}
