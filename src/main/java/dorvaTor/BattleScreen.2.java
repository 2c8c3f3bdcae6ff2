package dorvaTor;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import extra.FeatureFlags;

/*
 * Battle screen: per-frame update of the map cursor, unit placement,
 * the enemy turn, the player's commands and the menus opened from them.
 */
public final class BattleScreen extends Screen {
	private FeatureFlags loadTask = null;
    public Sprite fingerSprite, dialogForm, equipSprite; 
	public Sprite2 iconSet2, attackMarker, hoverMarker; 
	public Sprite[] frames;
	private Sprite heroSprite;
    public Sprite2 cameraView;	
    public Vector units = new Vector(); 
	public GameCanvas currentPlayer;       
	public GameCanvas activeUnit2;
	public GameCanvas targetUnit;        
	public GameCanvas hoverUnit;         
	public GameCanvas hoverUnit2;        
	private GameCanvas lastUnit;           
	private boolean pendingAttack;           
	private byte animStep;                 
	private GameCanvas activeUnit;        
	public GameCanvas targetUnit2;       
	public GameCanvas primaryUnit;    
	public GameCanvas pendingUnit2;   
	public boolean cutsceneStarted = false;                             
	public int selectedIndex;
	public GameCanvas[] candidates;
	public int screenWidth2, viewHeight; 	
	private int focusX,focusY;
 	private byte mode2; 
 	public byte mode;                  
	private byte returnMode; 
    private byte filterKind = -1; 
	public static byte pageIndex = 0; 
	public static byte pageCount = 0; 
	public byte activeSide; 
	public byte armorType; 
    public boolean locked;     
	public boolean busy;     
	private boolean needsRedraw;
	public boolean confirmed; 
    public boolean inBattle;
	public boolean ready;            
	private boolean pendingRetreat; 
	public boolean paused;                      
	private int touchX, touchY;
	public byte statusFlags;  
    private static boolean hasSaved; 
    private byte[] sideEnabled = {1, 0, 0}; 
	private int mapOffsetX, mapOffsetY;
    public int cursorX, cursorY;   
	private int progress;
	public long frameTick;
	private long lastRefreshTick;
	private long lastBlinkTick;
	private long lastStepTick;         
	private boolean blinkOn;           
	private boolean busy2;
	private int turnCount;
	private boolean showingBanner;
	private int bannerStep; 
	private boolean showingOverlay;
	private boolean overlayEnabled;
	private int overlayStep;          
	private byte dialogStep;     
	public Item currentItem;             
	private Item chosenCommand;           
	public int mapHeight, cols;         
	private byte rulesA, rulesB; 
	private byte maxTurns;                      
	private AnimatedSprite activeEvent;               
	public Sprite[] buttonsB; 
	public byte pendingSlot  = -1; 
	private byte pendingKey = -1;
	private byte lastEvent = -1;    
	private byte[] extraData; 
	private int noticeTicks = 1500; 
	private int stage = 0;
	private ActionRunner pendingDialog;
	private boolean pendingWin;
	private boolean pendingLose;
	public Menu pendingPopup; 
	private String levelName;
	public byte[][] fogMap;
	
	public boolean autoSave = true;
	private String[] menuItemsFull = { Screen.text(29),Screen.text(30), Screen.text(31) , Screen.text(35), 
	Screen.text(32)
	, "QQ游戏中心", "积分查询", Screen.text(33), Screen.text(150),Screen.text(34) };
	private String[] menuItemsShort = { Screen.text(30),Screen.text(31) , Screen.text(35), 
	Screen.text(32)
	, "QQ游戏中心", "积分查询", Screen.text(33), Screen.text(150),Screen.text(34) };
	
	private String[] menuItemsBasic = { Screen.text(72), Screen.text(73), Screen.text(28), Screen.text(144), Screen.text(35), Screen.text(32), Screen.text(74) }; 
    public byte[] loadedBytes; 
	private boolean pendingSave;
	private Menu slotBox;
	private byte[][] savedStages;
	private byte lastStage;
	private int columns; 
	private int scrollIndex; 
	private static boolean wrapped;
	private static short fadeLevel; 
	private String[] lines; 
	private int pauseTicks; 
	private Sprite pendingMenu; 
	private GameCanvas pendingUnit; 
	public static Vector globalSprites = new Vector(); 
	public static Vector pendingSprites = new Vector(); 
	private boolean bossLocked; 
	private boolean stageOpened;
	private int[] counters;
	private static byte[][] eventData; 	
    public boolean centered; 
 
	private GameCanvas[][] unitGrid; 
	private byte aiState;
	private int aiPhase;
	private int bestX, bestY;
	private GameCanvas bestAttackTarget;
	private GameCanvas bestSupportTarget;
	private GameCanvas[] ownUnits;
	private GameCanvas[] enemyUnits;
	private GameCanvas focusUnit;
	private int[][] scores;
	public boolean turnDone;
	private Vector pendingUnitList; 
	public boolean shaking;
	private long startTime;
	private long timerValue; 
	private boolean flashing;
    private int flashTicks;
	public boolean tintOn; 
	private int blinkTick;
	private Menu exitBox; 
	private Menu closeBox; 
	private Menu mainMenu; 
	private Menu bagList; 
	private Menu closeWarn; 
	private Vector pendingList; 
	private boolean placementPhase; 
	private byte startRow, endRow; 
	private byte turnCount2; 
	private static int bonusPercent = 0;
    private static int maxScoreB = 0; 


	public final void onExit() 		{
			frameTick += 50L; 
			if (frameTick - lastBlinkTick >= 300L) {
				blinkOn = !blinkOn;
				lastBlinkTick = frameTick;
			}
			if (mode2 == 34) {
				if (canvas.confirmPressed()) { 
					setMainState((byte) 4);                           
					MainCanvas.musicFlags[0]=true;
                    MainCanvas.playMusic(0, 0); 
					return;
				} else if (canvas.isKeyPressed(2048)) { 
					setMainState((byte) 4);                           
					MainCanvas.musicFlags[0]=false;
				}
				return;
			}
			if (mode2 == 36) {
				boolean result = false;
                if (canvas.hasLeftCommand && canvas.isKeyReleased(1024)) {
					canvas.pressKey(16);
					canvas.releaseKey(1024);
				}
				if (canvas.isKeyPressed(2048)) { 
					if (!placementPhase) {
						showMessage(null, Screen.text(108)); 
						return;
					}
					if (Flag.isSet(filterKind) && turnCount2 <= 0) {
						showMessage(null, Screen.text(109)); 
					    return;
					}
					exitBox = buildListItem(null, Screen.text(110), null, this);
					return;
				} else if (canvas.isKeyPressed(16) || MainCanvas.isPointerIn(mapOffsetX + (cursorX << 4), mapOffsetY + (cursorY << 4), 16, 16)) {
					
					hoverUnit2 = findUnitAt(cursorX, cursorY, false);
					if (hoverUnit2 != null) { 
						if (!placementPhase) {
							GameCanvas unitAt=findUnitAt(cursorX, cursorY, true);
							
							if (unitAt != null) {
								//同一位置只能放置一个单位
								showMessage(null, Screen.text(111)); 
								return;
							}
							pendingList = sortByInitiative(pendingList);
						}
						int m = 0;
						for (int i = 0; i < pendingList.size(); i++) { 
							GameCanvas pendingUnit = (GameCanvas) pendingList.elementAt(i);
							if (pendingUnit.tileX >= rulesA && pendingUnit.tileX < rulesA + 5 && pendingUnit.tileY >= rulesB && pendingUnit.tileY < rulesB + 5) {
						       m++;
							}
						}
						turnCount2 = (byte) m;
						if (turnCount2 > maxTurns) {
							showMessage(null, Screen.text(112)); 
							return;
						}
						placementPhase = !placementPhase; 
					}
				} else if (canvas.isKeyPressed(1)) { 
                    if (cursorY > rulesB) {
						cursorY--; 
					}
					result = true; 
				} else if (canvas.isKeyPressed(2)) {
					if (cursorY < rulesB + 5 - 1) {
						cursorY++; 
					}
					result = true; 
				} else if (canvas.isKeyPressed(4)) {
                    if (cursorX > startRow) {
						cursorX--; 
					}
					result = true; 
				} else if (canvas.isKeyPressed(8)) {
                    if (cursorX < endRow - 1) {
						cursorX++; 
					}
					result = true; 
				} else if (canvas.isKeyPressed(524288)) { 
					if (hoverUnit2 != null) { 
						buildInfoPanel(hoverUnit2, this); 
					}
				}
				
				if (cursorX != (MainCanvas.pointerX - mapOffsetX) / 16 || cursorY != (MainCanvas.pointerY - mapOffsetY) / 16) {
					if (MainCanvas.isPointerIn(0, 0, screenWidth2, viewHeight)) {
						int cx=(MainCanvas.pointerX - mapOffsetX) / 16, cy=(MainCanvas.pointerY - mapOffsetY) / 16;
						if (cx >= startRow  && cx <= endRow - 1) {
							if (cy >= rulesB && cy <= rulesB + 5 - 1) {
								cursorX = cx;
								cursorY = cy;
								result = true; 
							}
						}
					}
				}
				
				
				if (result) {
					cameraView.setPosition(cursorX << 4, cursorY << 4);
					if (placementPhase) {
						hoverUnit2 = findUnitAt(cursorX, cursorY, false);
					} else {
						if (hoverUnit2 != null) {
							hoverUnit2.setTile(cursorX,cursorY);
						}
					}
				}
				mapOffsetX = clampScrollX(cameraView.posX + (16 >> 1)); 
				mapOffsetY = clampScrollY(cameraView.posY + (16 >> 1)); 
				return; 
			} else if (mode2 == 35) { 
				if (wrapped) {
					setMainState(lastStage);
					pendingUnit = null;
					pendingMenu = null;
					lines = null;
					return; 
				}
				boolean waitForAnim = false; 
				if (pendingUnit != null) {
					pendingUnit.sprite.update();
					if (pendingUnit.sprite.phase != -1) {
						waitForAnim = true; 
					}
				}
				if (!waitForAnim) {
					if (pauseTicks > 0) { 
						pauseTicks--;
					}
					fadeLevel++;
					if (fadeLevel == (118)) {
						fadeLevel = 0; 
						scrollIndex += columns; 
						if (scrollIndex >= lines.length) { 
							wrapped = true; 
						}
					}
				}
				return; 
			} else if (mode2 == 8) {
				return;
			} else if (mode2 == 17) { 
				if (progress == 100) { 
					mode2 = lastStage; 
					if (mode == 20) {
						canvas.setScene(this.slotBox);
					} else {
						canvas.setScene(this);
					}
					progress = 0; 
					if (pendingSave) {
						canvas.stopRunning((byte) -1);
					}
				} else {
					progress += 10; 
					if (progress >= 100) {
						progress = 100; 
					}
				}
				return;
			} else if (mode2 == 4) { 
				switch (stage) {
				case 0:
					stage++; 
					break;
				case 1:
					busy2 = true; 
					canvas.clearInput();
					stage++; 
					break;
				case 2:
					busy2 = true; 
					canvas.clearInput();
					stage++; 
					break;
				case 3: 
					loadImages(); 
					busy2 = false; 
					MainCanvas.hudVisible = true; 
					stage++;
					break;
				case 4:
					if (MainCanvas.consumePointer() || canvas.hasHeldKey()) {
						int menuY = focusY + (heroSprite.height >> 1) + MainCanvas.baseLineHeight - 2; 
						if (menuY > viewHeight || heroSprite.width <= 128) {
							menuY = viewHeight - 2; 
						}
						Menu softKeyMenu = new Menu((byte) 14, 15, 15);
						if (hasSaved) {
							softKeyMenu.setTextPanel(menuItemsFull, focusX, MainCanvas.baseLineHeight); 
						} else {
							softKeyMenu.setTextPanel(menuItemsShort, focusX, MainCanvas.baseLineHeight);  
						}
						softKeyMenu.setPosition(focusX, menuY, 33); 
						softKeyMenu.drawFrame = false;
						softKeyMenu.forceRedraw = true; 
						softKeyMenu.setParent(this); 
						softKeyMenu.setSoftKey((byte) 0, true);                   
						canvas.setScene(softKeyMenu);
					}
					break;
				default:
					break;
				}
				return;
			}
			if (canvas.currentScene != this) {
				return; 
			}
			if (shaking) { 
				if (frameTick - startTime >= timerValue) {
					shaking = false; 
				}
			}
			if (tintOn) { 
				blinkTick--; 
				if (blinkTick <= 0) {
					tintOn = false; 
				}
			}
			if (flashing) {
				flashTicks--; 
				if (flashTicks <= 0) {
					flashing = false; 
				}
			}
			if (showingBanner) { 
				bannerStep++; 
				if (bannerStep > 6) {
					if (mode == 10 || mode == 14) {
						turnCount = 1; 
					} else if (mode == 11) {
						initGame();
					}
					showingBanner = false; 
				}
				return; 
			}
			if (overlayEnabled && showingOverlay) { 
				if (overlayStep < 6) {
					overlayStep++; 
				}
			}
			if (busy) { 
				if (frameTick - lastRefreshTick >= 200L) 
				{
					cameraView.nextFrame();
					lastRefreshTick = frameTick; 
				}
			}
			if (pendingKey != -1) { 
				byte debugKey = pendingKey; 
				//关卡介绍，点击进入地图后读取资源
				try {
					locked = false;
					pendingSlot = -1; 
					filterKind = (byte) debugKey; 
					busy2 = true;
					canvas.showLoading(); 
					clearLevel(); 
					if (mode == 20) {
						lastEvent = Stage.lastEvent;  
						extraData = Stage.extraData; 
					}
					resetLevel(); 
					
					loadLevel(filterKind, false, true, false);					
					loadMapTiles(); 
					
					rebuildBuffer(); 
					busy2 = false; 
					if (levelName != null) { 
						pendingPopup = buildTextPopup(null, levelName, screenHeight, -1, 2000, 12, 15, false); 
						
						pendingPopup.setPosition(centerX, centerY, 3); 
						canvas.setScene(pendingPopup); 
					    Menu.textColor = MainCanvas.colorAzure;
					    Menu.shadowColor = MainCanvas.colorRose;	
					}
					overlayEnabled = true; 
					showingOverlay = true; 
					overlayStep = 0;
					centerOnTile(0, 0); 
					locked = false; 
					busy = false; 
					units = sortByInitiative(units); 
					MainCanvas.playMusic(getMode(), 0); 
				} catch (Exception e) {
				}
				pendingKey = -1;
				return;
			}
			if (pendingRetreat) { 
				Stage.reset(); 
				turnCount = 1; 
				statusFlags |= 0x10;                 
				setSubState((byte) 14); 
				pendingRetreat = false; 
			}
			if (inBattle) { 
				Stage.reset(); 
				turnCount = 0; 
				setSubState((byte) 10); 
				inBattle = false; 
				return;
			}
			if (ready) { 
				Stage.reset(); 
				showingBanner = true;
				bannerStep = 0;
				setSubState((byte) 11);
				ready = false; 
				return; 
			}
			if (ScriptTask.isBusy() && !Stage.running) { 
				ScriptTask.runNext();
			} else {
				Stage.update(); 
			}
			pendingSlot = -1; 
			turnDone = false; 
			if (this.hoverUnit != null && this.hoverUnit.side == 0) { 
				if (this.stageOpened) {
					boolean triggers = true; 
					if (MapUtil.terrainAt(this.hoverUnit.tileX, this.hoverUnit.tileY, (byte) 0) == 1 && !this.bossLocked) { 
						triggers = false;
					}
					if (triggers) {
						GameCanvas visitor = this.hoverUnit;
						if (eventData != null) {
							for (int i = 0; i < eventData.length; i++) {
								byte kind = eventData[i][0];
								byte eventX = eventData[i][1];
								byte eventY = eventData[i][2];
								if (visitor.tileX == eventX && visitor.tileY == eventY) {
									// bit i of counters[2] marks an event that has already fired
									if ((counters[2] & 1 << i) == 0) {
										if (kind != 2 && kind != 4) {
											if (kind != 1 && kind != 3) {
												break;
											}
											byte itemId = eventData[i][3];
											if (itemId < 0) {
												showUnitNotice(null, Screen.text(22), visitor, null, MainCanvas.colorYellow, -1);
												setEventFlag(2, i);
												break;
											}
											if (giveItem(visitor, Item.byId(itemId))) {
												setEventFlag(2, i);
											}
											break;
										}
										// kinds 2 and 4 carry a big-endian 32-bit amount in bytes 3..6
										int amount = (eventData[i][3] & 0xff) << 24 | (eventData[i][4] & 0xff) << 16
												| (eventData[i][5] & 0xff) << 8 | eventData[i][6] & 0xff;
										GameCanvas.addReward(amount);
										showUnitNotice(Screen.text(51), new StringBuffer().append(amount).append(Screen.text(52)).toString(), visitor, null,
												MainCanvas.colorYellow, -1);
										setEventFlag(2, i);
									}
									break;
								}
							}
						}
						triggerTileEvent(this.hoverUnit.tileX, this.hoverUnit.tileY);
					}
				}
				boolean allUnitsSelected = true;
				int unitCount = this.units.size(); 
				for (int i = 0; i < unitCount; i++) { 
					GameCanvas unit = (GameCanvas) this.units.elementAt(i);
					if (unit != null && !unit.hasFlag((byte) 1) && unit.side == 0 && unit.state != 2) { 
						allUnitsSelected = false; 
						break;
					}
				}
				if (allUnitsSelected) { 
					resetTurn();
				}
			}
			bossLocked = false;
			stageOpened = false;
			hoverUnit = null; 
			if (activeEvent != null) {
				activeEvent.update(); 
			}
			if (cutsceneStarted) { 
				if (GameCanvas.attributeOf(targetUnit2.equippedItem, 7) != 0) { 
					candidates = findUnitsInRange(pendingUnit2, -1, -1, (byte) 2, targetUnit2.equippedItem);
					pendingWin = true; 
					int attackCount = candidates.length; 
					for (int i = 0; i < attackCount; i++) { 
						applyAttack(targetUnit2, candidates[i]);
					}
					for (int i = 0;i < candidates.length; i++) {
						if (candidates[i].hp <= 0) { 
							pendingLose = true;
						}
					}
					ScriptTask action11 = new ScriptTask(); 
					action11.opcode = -99;
					action11.subAction = pendingDialog;
					ScriptTask.pendingTasks.addElement(action11);
					pendingDialog = null; 
					targetUnit2.useItem(targetUnit2.equippedItem, targetUnit2.side == 2);
				} else { 
					resolveInteraction(targetUnit2, pendingUnit2); 
				}
				ScriptTask skillAction = new ScriptTask(); 
				skillAction.opcode = -99;
				ActionRunner runner7 = new ActionRunner((byte) 6);
				runner7.leader = targetUnit2;
				runner7.marker = pendingUnit2;
				skillAction.subAction = runner7; 
				ScriptTask.pendingTasks.addElement(skillAction);
				cameraView.setFrames(savedStages[0]);
				cutsceneStarted = false;
			} else if (pendingAttack && lastUnit != null) {
				if (animStep == 0) { 
					lastUnit.setTile(cursorX,cursorY); 
					AnimatedSprite animMove = AnimatedSprite.create(lastUnit.sprite.posX, lastUnit.sprite.posY, (byte) 39);
					pendingSprites.addElement(animMove);
					animStep = 1; 
				} else {
					if (++animStep == 10) { 
						animStep = 0;
						finishUnit(lastUnit); 
						activeUnit2.endAction(); 
						clearSelection(); 
						cameraView.setFrames(savedStages[0]); 
						closeWarn = null;
						clearPanels(); 
						busy = true; 
						lastUnit = null; 
						pendingAttack = false; 
					}
				}
			} else if (mode == 8) {
				if (0 > bonusPercent) {
					bonusPercent = 0; 
				}
				maxScoreB = 0; 
				if (dialogStep == 0) { 
					if (ScriptTask.pendingTasks.size() == 0) { 
						if (locked) {
							finishBattle();
							Menu resultPopup = null; 
							if (activeSide == 2) {
								MainCanvas.stopMusic();
								resultPopup = buildPopup(null, Screen.text(76), viewHeight, 1500); 
								Menu.textColor = MainCanvas.colorTitle; 
								Menu.shadowColor = MainCanvas.colorIcon; 
								MainCanvas.playMusic(3, 0); 
								canvas.setScene(resultPopup); 
							} else if (activeSide == 0) {
								MainCanvas.stopMusic();
								resultPopup = buildPopup(Screen.text(75), Screen.format(
										67, String.valueOf(armorType)), viewHeight, 1500); 
								MainCanvas.playMusic(getMode(), 0); 
								canvas.setScene(resultPopup);    
							}
							dialogStep = 1; 
						}
					}
				} else if (dialogStep == 1) {
					recordResult();
					dialogStep = 2; 
				} else if (dialogStep == 2) {
					int activeItems = globalSprites.size();
					if (activeItems <= 0) { 
						mode = 0; 
						if (sideEnabled[activeSide] == 1) {
							onUpdate();
						}
						dialogStep = 0; 
					}
				}
			} else if (mode == 10 || mode == 14) {
				if (turnCount == 0) {
					showingBanner = true; 
					bannerStep = 0; 
				} else if (turnCount == 1) {
					clearLevel(); 
					turnCount++; 
				} else if (turnCount == 2) {
					turnCount++; 
					if (mode == 14) { 
						String str = summaryText(); 
						Menu popup = buildPopup(Screen.text(114), str,
								screenHeight, 4000); 
						Menu.bodyColor = MainCanvas.colorYellow; 
						canvas.setScene(popup);
					}
				} else {
					paused = false; 
					busy2 = true; 
					canvas.showLoading(); 
					reloadLevel(true); 
					startLevel(); 
					busy2 = false; 
				}
			} else if (inBattle) {

			} else if (mode == 2) {
				if (activeUnit2.state == 1) { 

				} else if (centered) { 
					afterMove(activeUnit2); 
				}
			} else if (sideEnabled[activeSide] == 0) {
				try {
					if (mode != 20) {
						if (aiState == 4) { 
							if (bestAttackTarget == null && bestSupportTarget == null) { 
								if (chosenCommand != null) {
									GameCanvas.applyItem(activeUnit2, chosenCommand, false);
									chosenCommand = null; 
									activeUnit2.endAction();
									lastStepTick = frameTick;
									aiState = 6; 
								} else {
									aiState = 0; 
								}
								activeUnit2.endAction(); 
								activeUnit2 = null; 
							} else {
								aiState = 5; 
								if (bestSupportTarget != null) {
									byte commandType = GameCanvas.attributeOf(currentItem, 4);
									byte targetIndex = GameCanvas.attributeOf(currentItem, 5);
									if (targetIndex != 99) {
										activeUnit2.markRange(fogMap, activeUnit2.tileX, activeUnit2.tileY, commandType, targetIndex, null); 
									}
								} else { 
									if (GameCanvas.attributeOf(activeUnit2.equippedItem, 7) != 0) { 
										aiState = 8; 
									}
	                                activeUnit2.markRange(fogMap, activeUnit2.tileX, activeUnit2.tileY, -1, -1, null); 
								}
								cameraView.setFrames(savedStages[1]); 
								if (bestAttackTarget != null) {
	                                setCursor(bestAttackTarget.tileX, bestAttackTarget.tileY); 
								} else {
									setCursor(bestSupportTarget.tileX, bestSupportTarget.tileY); 
								}
								confirmed = true; 
								busy = true; 
								lastStepTick = frameTick; 
							}
						} else if (aiState == 5) { 
							if (frameTick - lastStepTick >= 500L) {
								if (bestAttackTarget != null) {
									performAttack(activeUnit2, bestAttackTarget); 
									lastStepTick = frameTick; 
									aiState = 6; 
								} else if (bestSupportTarget != null) {
									activeUnit = null;
									aiState = 7; 
									ScriptTask supportAction = new ScriptTask(); 
									supportAction.opcode = -99;
									ActionRunner runnerSupport = new ActionRunner((byte) 7); 
									runnerSupport.source = activeUnit2; 
									runnerSupport.target = bestSupportTarget; 
									runnerSupport.stats = currentItem; 
									supportAction.subAction = runnerSupport; 
									ScriptTask.pendingTasks.addElement(supportAction); // 添加到脚本任务队列
									bestSupportTarget = null; 
									cameraView.setFrames(savedStages[0]); 
								}
								confirmed = false; 
							}
						} else if (aiState == 8) {
							if (frameTick - lastStepTick >= 500L) {
								clearGrid(fogMap, 0); 
								activeUnit2.markRange(fogMap, bestAttackTarget.tileX, bestAttackTarget.tileY, -1, -1, activeUnit2.equippedItem);                 
								lastStepTick = frameTick; 
								aiState = 5; 
							}
						} else if (aiState == 7) {
							if (!ScriptTask.isBusy()) {
								aiState = 0;
								mode = 0; 
							}
						} else if (aiState == 6) { 
							if (ScriptTask.isBusy()) {
								lastStepTick = frameTick; 
							} else if (frameTick - lastStepTick >= 300L) {
								bestAttackTarget = null;
								aiState = 0;
								mode = 0; 
							}
						} else if (aiState == 2) {

						} else if (aiState == 3) { 
							if (aiPhase == 0) {                               
								int targetY = (activeUnit2.tileY << 4) + 8, targetX = (activeUnit2.tileX << 4) + 8;
								if (mapOffsetX == clampScrollX(targetX) && mapOffsetY == clampScrollY(targetY)) {
									aiPhase = 1;
									lastStepTick = frameTick; 
								}
							} else if (aiPhase == 1) { 
								if (frameTick - lastStepTick >= 100L) { 
									if (bestX != activeUnit2.tileX || bestY != activeUnit2.tileY) { 
										confirmed = true;
										aiPhase = 2; 
									} else {
										aiPhase = 3;
									}
									lastStepTick = frameTick;
								}
							} else if (aiPhase == 2) {
								if (frameTick - lastStepTick >= 200L) { 
									cursorX = bestX; 
									cursorY = bestY;
									cameraView.setPosition(bestX << 4, bestY << 4);
									aiPhase = 3; 
									lastStepTick = frameTick;
								}
							} else if (aiPhase == 3) { 
								if (frameTick - lastStepTick >= 200L) {
									Vector pathResult = activeUnit2.findPath(cursorX, cursorY, true);
									ScriptTask.enqueue(activeUnit2, pathResult, (byte) 0); // 排队
									confirmed = false; 
									aiState = 2; 
									aiPhase = 0;
									mode = 2; 
								}
							}
						} else if (pendingUnitList.size() == 0) { 
							ownUnits = null; 
							enemyUnits = null; 
							pendingUnitList = null; 
							bestAttackTarget = null; 
							bestSupportTarget = null; 
							scores = null; 
							unitGrid = null; 
							turnDone = true;
							resetTurn(); 
						} else {
							GameCanvas planUnit = focusUnit;                     
							if (planUnit == null) {
								planUnit = (GameCanvas) pendingUnitList.elementAt(0); 
							}
							try {
								planAiTurn(planUnit); 
							} catch (Exception e) {
							}
							if (focusUnit == null) {
								pendingUnitList.removeElement(planUnit); 
							}
						}
					}
				} catch (Exception e) {
				}
			} else if (ScriptTask.pendingTasks.size() == 0
					&& locked
					&& canvas.currentScene == this) {
				if (mode != 0) {
					if (canvas.hasLeftCommand && canvas.isKeyReleased(1024)) {
						canvas.pressKey(16); 
						canvas.releaseKey(1024); 
					}
				}
				if (mode == 20) {
					handleInput(); 
				} else if (mode == 22) {
					boolean select = false;
					if (canvas.isKeyPressed(16)) {
						select = true; 
					} else {
						if (MainCanvas.consumePointer()) {
							select = true; 
						}
					}
					if (select) { 
						performAttack(activeUnit2, candidates[selectedIndex]); 
						confirmed = false; 
						closeWarn = null;
						clearPanels(); 
					}
				} else if (mode == 6 || mode == 7 || mode == 9) {
					if (canvas.isKeyPressed(4) || canvas.isKeyPressed(1)) {
						selectedIndex--; 
						if (selectedIndex < 0) {
							selectedIndex = candidates.length - 1; 
						}
						needsRedraw = true; 
					} else if (canvas.isKeyPressed(8) || canvas.isKeyPressed(2)) {
						selectedIndex++; 
						if (selectedIndex >= candidates.length) {
							selectedIndex = 0; 
						}
						needsRedraw = true; 
					}
					refreshTargets(); 
					setCursor(candidates[selectedIndex].tileX, candidates[selectedIndex].tileY); 
					if (needsRedraw) {
						hoverUnit2 = unitAt(cursorX, cursorY); 
					}
					boolean pointerOnCandidate = false;
					if (canvas.isKeyPressed(16)) {
						pointerOnCandidate = true; 
					} else {
						if (MainCanvas.isPointerIn(
								(candidates[selectedIndex].tileX << 4) + mapOffsetX,                               
								(candidates[selectedIndex].tileY << 4) + mapOffsetY, 16, 16)) {
							pointerOnCandidate = true; 
						}
					}
					if (pointerOnCandidate) {
						if (mode == 7 || mode == 9) { 
							if (mode == 7) {
								if (currentItem != null) { 
									if (currentItem.flags.has(25)) { 
										lastUnit = candidates[selectedIndex]; 
										setSubState((byte) 21); 
										busy = false; 
										return;
									} else {
										ScriptTask attackAction = new ScriptTask(); 
										attackAction.opcode = -99;
										ActionRunner runnerAttack = new ActionRunner((byte) 7); 
										runnerAttack.source = activeUnit2; 
										runnerAttack.target = candidates[selectedIndex]; 
										runnerAttack.stats = currentItem; 
										attackAction.subAction = runnerAttack; 
										ScriptTask.pendingTasks.addElement(attackAction);
									}
								}
							} else { 
								if (activeUnit2.items.size() <= 0 && candidates[selectedIndex].items.size() <= 0) {
									showNotice(Screen.text(69), this, null, 1000, -1);
									return;
								}
								resolveCombat(activeUnit2, candidates[selectedIndex], this);
								centerOnTile(activeUnit2.tileX, activeUnit2.tileY); 
							}
							mode = 0;
							onUpdate(); 
							cameraView.setFrames(savedStages[0]); 
							closeWarn = null;
							clearPanels(); 
						} else if (candidates[selectedIndex].state == 4) {
							performAttack(activeUnit2, candidates[selectedIndex]);
							confirmed = false; 
							closeWarn = null;
							clearPanels();

						} else {
							if (GameCanvas.attributeOf(activeUnit2.equippedItem, 7) != 0) { 
								mode = 22; 
								clearGrid(fogMap, 0); 
								activeUnit2.markRange(fogMap, candidates[selectedIndex].tileX, candidates[selectedIndex].tileY, -1, -1, activeUnit2.equippedItem); 
							} else {
								closeBox = new Menu((byte) 12, 15, 15);
								closeBox.setParent(this); 
								canvas.setScene(closeBox);                     
							}
						}
					}
					needsRedraw = false; 
				} else {
					if (cameraView.posX % 16 == 0 && cameraView.posY % 16 == 0) { 
						if (canvas.isKeyPressed(4) || canvas.isKeyHeld(4)) {
							if (cursorX > 0) {
								cursorX--; 
							}
							needsRedraw = true; 
						} else if (canvas.isKeyPressed(8) || canvas.isKeyHeld(8)) {
							if (cursorX < cols - 1) {
								cursorX++;                     
							}
							needsRedraw = true; 
						}
						if (canvas.isKeyPressed(1) || canvas.isKeyHeld(1)) {
							if (cursorY > 0) {
								cursorY--; 
							}
							needsRedraw = true; 
						} else if (canvas.isKeyPressed(2) || canvas.isKeyHeld(2)) {
							if (cursorY < mapHeight - 1) {
								cursorY++; 
							}
							needsRedraw = true; 
						}
						if (cursorX != (MainCanvas.pointerX - mapOffsetX) / 16
								|| cursorY != (MainCanvas.pointerY - mapOffsetY) / 16) {
							if (MainCanvas.isPointerIn(0, 0, screenWidth2, viewHeight)) {
								cursorX = (MainCanvas.pointerX - mapOffsetX) / 16;
								cursorY = (MainCanvas.pointerY - mapOffsetY) / 16;
								needsRedraw = true; 
							}
						}
						if (needsRedraw && mode != 1) {
							hoverUnit2 = unitAt(cursorX, cursorY); 
						}
						needsRedraw = false; 
					}
					if (mode == 0 || mode == 1) {
						if (canvas.isKeyPressed(524288)) {
							GameCanvas foundUnit = unitAt(cursorX, cursorY);
							if (foundUnit != null) {
								buildInfoPanel(foundUnit, this); 
							}
							canvas.releaseKey(524288); 
						}
					}
					if (mode == 0 && canvas.isKeyPressed(32) && !FeatureFlags.isDisabled(1)) {
						loadTask.setMode(2);
						Thread thread = new Thread(loadTask);
						thread.start();
						Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
						FeatureFlags.delay(300L);
						return;
					} 
					if (mode == 21) {
						boolean confirmed2 = false;                      
						if (canvas.isKeyPressed(16)) {
							confirmed2 = true; 
						} else {
							if (MainCanvas.isPointerIn(mapOffsetX + (cursorX << 4),
									mapOffsetY + (cursorY << 4), 16, 16)) { 
								confirmed2 = true; 
							}
						}
						if (confirmed2) {                                
							if (canReach(lastUnit, cursorX, cursorY)) {
								pendingAttack = true; 
								confirmed = false; 
								setSubState((byte) 0); 
							} else {
								showNotice(Screen.text(99), this, null, 1000, 0); 
							}
							canvas.clearInput(); 
						}
					} else if (mode == 1) {
						boolean confirmed2 = false; 
						if (canvas.isKeyPressed(16)) {
							confirmed2 = true; 
						} else {
							if (MainCanvas.isPointerIn(mapOffsetX + (cursorX << 4), mapOffsetY + (cursorY << 4), 16, 16)) { 
								confirmed2 = true; 
							}
						}
						if (confirmed2) {
							if (activeUnit2 != null) {
								GameCanvas foundUnit = unitAt(cursorX, cursorY);
								if (sideEnabled[activeUnit2.side] != 1) {
									canvas.pressKey(2048); 	
								} else {
									if (fogMap[cursorY][cursorX] > 0) {
										if (foundUnit != null && foundUnit != activeUnit2) { 

										} else {
											touchX = activeUnit2.tileX; 
											touchY = activeUnit2.tileY;
											Vector pathResult = activeUnit2.findPath(cursorX, cursorY, true);
											ScriptTask.enqueue(activeUnit2, pathResult, (byte) 0); 
											busy = false; 
											confirmed = false; 
											closeWarn = null;
											clearPanels(); 
											setSubState((byte) 2); 
										}
									}
								}
								canvas.releaseKey(16); 
							}
						}
					} else if (mode == 0) {
						if (canvas.isKeyPressed(262144)) {
							Vector selectable = new Vector(); 					
							for (int i = 0; i < units.size(); i++) {
								GameCanvas unit = (GameCanvas) this.units.elementAt(i);
								if (unit != null) { 
								    if (unit.state == 0) { 
										if (!unit.hasFlag((byte) 1)) { 
											if (unit.side == 0) { 
												selectable.addElement(unit); 
											}
										}
									}
								}
							}
							int startCycle = 0;                       
							int selSize = selectable.size(); 
							for (int i = 0; i < selSize; i++) {
								GameCanvas unit = (GameCanvas) selectable.elementAt(i);
								if (hoverUnit2 != null && hoverUnit2.side == 0) { 
									if (unit.profile.typeId == hoverUnit2.profile.typeId) {
										startCycle = i; 	
										break;
									}
								}
							}
							for (int i = 0; i < selSize; i++) {
								startCycle++; 
								startCycle %= selSize; 
								GameCanvas unit = (GameCanvas) selectable.elementAt(startCycle);
								if (unit != null) {
									centerOnTile(unit.tileX, unit.tileY); 
									break;
								}
							}					
						} else if (canvas.isKeyPressed(16) || MainCanvas.isPointerIn(mapOffsetX + (cursorX << 4), mapOffsetY + (cursorY << 4), 16, 16)) {
							activeUnit2 = unitAt(cursorX, cursorY);
							if (activeUnit2 != null) {
								if (activeUnit2.state == 0) {
									beginMove(activeUnit2); // 开始移动
								}
								canvas.clearInput();                                   
							} else {
								canvas.clearInput(); 
								canvas.pressKey(1024); 
							}
						} else if (canvas.hasLeftCommand && canvas.isKeyPressed(1024)) { 
							activeUnit2 = null; 
							closeWarn = buildCommandMenu(this, menuItemsBasic, null); 
							canvas.clearInput(); 
						}
					}
				}
			}			
			int mL = 0;
			if (mode != 20) {
				for (int max = units.size(); mL < max; mL++) {
					((GameCanvas) units.elementAt(mL)).tick();
				}
			}
			int targetCX = cursorX << 4, targetCY = cursorY << 4; 
			int curCX = cameraView.posX, curCY = cameraView.posY;
			int viewMax = 8; 
			if (targetCX > curCX) {
				curCX += viewMax;
			} else {
				if (targetCX < curCX) {
					curCX -= viewMax; 
				}
			}
			if (targetCY > curCY) {
				curCY += viewMax; 
			} else {
				if (targetCY < curCY) {
					curCY -= viewMax; 
				}
			}
			if (mode != 20) {
				cameraView.setPosition(curCX, curCY); 
			}
			if (targetUnit == null) {
				smoothScrollTo(cameraView.posX + 8, cameraView.posY + 8); 
			} else {
				smoothScrollTo(targetUnit.sprite.posX + 8, targetUnit.sprite.posY + 8); 
			}
			if (canvas.hasRightCommand && canvas.isKeyReleased(2048)) {
				if (mode == 1) { 
					mode = 0; 
					clearGrid(fogMap, 0); 
					cameraView.setFrames(savedStages[0]); 
					if (activeUnit2.side == 0) {
						setCursor(activeUnit2.tileX, activeUnit2.tileY); 
					} else {
						hoverUnit2 = null; 
					}
					activeUnit2 = null; 
					confirmed = false; 
				} else if (mode == 22) {
					mode = 6; 
					clearGrid(fogMap, 0); 
					activeUnit2.markRange(fogMap, activeUnit2.tileX, activeUnit2.tileY, -1, -1, null);
				} else if (mode == 6 || mode == 7 || mode == 9) {
					mode = returnMode; 
					clearGrid(fogMap, 0); 
					cameraView.setFrames(savedStages[0]); 
					setCursor(activeUnit2.tileX, activeUnit2.tileY); 
					if (mainMenu != null && bagList != null) {
						canvas.setScene(mainMenu); 
					} else {
						canvas.setScene(closeWarn); 
					}
					confirmed = false; 
				} else if (mode == 21) {
					mode = 7;                  
					setCursor(lastUnit.tileX, lastUnit.tileY);
					lastUnit = null;
					busy = true; 
				}
				canvas.releaseKey(2048);                 
				onUpdate(); 
			}
			int qX = globalSprites.size() - 1;
			while (qX >= 0) {
				Object obj = globalSprites.elementAt(qX);
				if (obj instanceof Sprite2) {
					Sprite2 vfx = (Sprite2) obj;
					vfx.update();
					if (!vfx.active) { 
						globalSprites.removeElement(vfx);
					}
				} else {
					AnimatedSprite effect = (AnimatedSprite) obj;
					Sprite2 vfx = effect;
					effect.update(); 
					if (!vfx.active) { 
						globalSprites.removeElement(vfx);
					}
				}
				qX--;
			}
			for (int pendingCount = pendingSprites.size(), pi = 0;pi < pendingCount; pi++) {
				globalSprites.addElement(pendingSprites.elementAt(pi));
			}
			pendingSprites.removeAllElements();
            pageIndex = mode;
            pageCount = mode2; 
			if (noticeTicks <= 0) {
				MainCanvas.addMessage("过关后可查看QQ游戏积分，并免费上传最高积分(不含通讯费)!");
				noticeTicks = 1500; 
			}
			noticeTicks--; 
	}

}
