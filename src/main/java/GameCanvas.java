import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * 游戏核心画布。
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public long frameTime;
	public WuKong midlet;
	public Image backgroundImage;
	public GameBoard[] actors = new GameBoard[4];
	public GameBoard[] enemies;
	public int screenWidth = 128;
	public int screenHeight = getHeight();
	public int playerIndex = 0;
	public int menuIndex = 0;
	public int menuState = 0;
	public int loadStep = 0;
	public int mapWidth;
	public int mapHeight;
	public int mapIndex;
	public int stage;
	public int cameraX;
	public int cameraY;
	public Image hudImage;
	public String pendingText;
	public int hintTicks;
	public int dialogTimer;
	public int killCount;
	public int comboCount;
	public int soulCount;
	public int endState;
	public int savedChapter;
	public byte[][][] mapLayers;
	public int effectX;
	public int effectY;
	public int effectTimer;
	public int effectType;
	public int frameCounter2;
	public boolean showHud;
	public int[] actionCounts;
	public Image effectImage;
	public boolean paused2;
	public int command;
	public int explosionFrame;
	private String[] textLines;
	private boolean bossDefeated;
	private int carryX;
	private int bannerTimer;
	private int skillTimer;
	private int dialogScroll;

	// 教程步骤：偶数步显示提示，奇数步等待玩家完成
	private void updateTutorial(){
		switch (frameCounter2) {
		case 0:
		case 1:
			if (frameCounter2 == 0) {
				setMessage("欢迎进入游戏教程，通过此教程能让你轻松上手。人物攻击分为普通连续技攻击和魔法技能攻击。控制三藏走到妖怪旁边，当怪物头上出现血条提示时，就可以不断按5键或者确定键进行连续技攻击。妖怪来追你啦，先试试吧！");
				frameCounter2 = 1;
				return;
			}
			break;
		case 2:
		case 3:
			if (frameCounter2 == 2) {
				setMessage("怪物死后会随机掉出魂魄，红色魂魄可以补给三分之一的生命，踩到魂魄上会自动吸取。还不快去吸魂！");
				frameCounter2 = 3;
				return;
			}
			break;
		case 4:
		case 5:
			if (frameCounter2 == 4) {
				setMessage("现在让我们来介绍一下三藏暴走模式，按3键，三藏会大喊爱你一万年，金箍棒被激活，此时三藏的普通攻击伤害值翻倍，不过魔法会不断减少，当魔法耗尽的时候金箍棒睡眠，快激活金箍棒去杀个妖怪试试看！");
				frameCounter2 = 5;
				return;
			}
			break;
		case 6:
		case 7:
			if (frameCounter2 == 6) {
				setMessage("蓝色魂魄可以补给三分之一魔法，吃了它吧！");
				frameCounter2 = 7;
				return;
			}
			break;
		case 8:
		case 9:
			if (frameCounter2 == 8) {
				setMessage("再次按3键能手动将金箍棒切换回睡眠状态，还有个小秘密要告诉你，当金箍棒睡眠之后，你的魔法值会慢慢增加哦，好啦，快照做！");
				frameCounter2 = 9;
				return;
			}
			// Step 9 completes once rage mode is off (timer at 0 or regenerating).
			if (bannerTimer <= 0) {
				frameCounter2 = 10;
				return;
			}
			break;
		case 10:
		case 11:
			if (frameCounter2 == 10) {
				setMessage("一共有两个魔法技能供你使用，一个是苍蝇拍，按数字0键使用，此为单体攻击技能，可以在短时间内进行连续三次15点伤害的拍打，并且消耗12魔法值，快趁现在有魔法，找个妖怪试试吧！");
				frameCounter2 = 11;
				return;
			}
			break;
		case 12:
		case 13:
			if (frameCounter2 == 12) {
				setMessage("紫色魂魄可以将所有属性补满，是个好东西哦！");
				frameCounter2 = 13;
				return;
			}
			break;
		case 14:
		case 15:
			if (frameCounter2 == 14) {
				setMessage("另外一个技能是大喇叭技能，属于声波攻击，按*键使用，它可以给一定范围内的所有妖怪造成20点伤害，并且消耗12魔法值，试试用它杀一个虾兵吧！");
				frameCounter2 = 15;
				return;
			}
			// The tutorial ends after actionCounts[11] reaches 1 and four kills are counted.
			if (actionCounts[11] >= 1
					&& killCount >= 4) {
				setMessage("恭喜你顺利完成了游戏教程，再见！");
				showHud = false;
			}
			break;
		default:
			break;
		}
	}

	private void updatePlayer() {
		try {
			
			// -1 means no target. Both are cleared every frame, so a target lasts only for the
			// frame it was found in.
			actors[playerIndex].lastX = -1;
			actors[playerIndex].lastY = -1;
			
			int i = 0;
			int bb = 0;
			int cc = 0;
			
			// After a boss falls, this window lasts 100 frames. Closing it also resets skillTimer.
			if (bossDefeated) {
				carryX++;
				
				if (carryX >= 100) {
					carryX = 0;
					bossDefeated = false;
					skillTimer = 0;
				} 
			}
			
			// 暴走模式持续耗魔，魔法不足时开始回魔
			if (bannerTimer>0) {
				// Above 0 the timer counts up while rage is on and drains one mana (maxY) at each
				// multiple of 14. At 0 mana it switches to regeneration at -1.
				if (bannerTimer%14==0)
					actors[playerIndex].maxY--;
				bannerTimer++;
				
				if (actors[playerIndex].maxY <= 0)
					bannerTimer = -1;
				
			}else if (bannerTimer == 0) {
				// With rage off and mana below 30, regeneration starts at -5, so the first point
				// returns 11 ticks later, at -16.
				if(actors[playerIndex].maxY < 30)
					bannerTimer = -5;					
				
			} else if (bannerTimer < 0) {
				// Negative values count down and restore one point at each multiple of 16 (-16,
				// -32, ...). Mana is capped at 30, which returns the timer to 0.
				bannerTimer--;

				if (bannerTimer % 16 == 0) {
					actors[playerIndex].maxY++;
				}

				if (actors[playerIndex].maxY >= 30) {
					actors[playerIndex].maxY = 30;
					bannerTimer = 0;
				}
			}
			
			// 在面朝方向前方由近及远寻找目标
			for (int d = 1; d <= 2; d++) {
				for (int j = -d; j <= d; j++) {
					
					 if(actors[playerIndex].mode==1){
						 bb = j;
						 cc = -1 * d;
					 } else if(actors[playerIndex].mode==2){
						 bb = j;
						 cc = d;
					 } else if(actors[playerIndex].mode==3){
						 bb = -1 * d;
						 cc = j;
					 } else if(actors[playerIndex].mode==4){
						 bb = d;
						 cc = j;
					 }

					if(hasEnemyAt(actors[playerIndex].cols + bb,
							actors[playerIndex].rows + cc)){
						actors[playerIndex].lastX = actors[playerIndex].cols
								+ bb;
						actors[playerIndex].lastY = actors[playerIndex].rows
								+ cc;
						break;
					}
					
				}

				// A hit in the near ring stops the scan, so nearer targets win.
				if (actors[playerIndex].lastX != -1)
					break;
				
			}

			return;
		} catch (Exception exception) {
			System.out.println("exception in do_people(): " + exception);
		}
	}

	
	private static int distanceSquared(int x1, int y1, int x2, int y2) {
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}

	/**
	 * Cells are 15 px wide and 8 px tall (cols = posX / 15, rows = posY / 8). In mapLayers[0] an
	 * enemy marks its cell as 45 + i and an actor as 41 + index, which is why killEnemy gets i +
	 * 45 and damage goes to actors[value - 41]. Any exception ends the pass for all remaining
	 * enemies this frame.
	 */
	private void updateMonsters() {
		try {

			for (int i = 0; i < enemies.length; i++) {
	
				// On stages 5 and 6 a fleeing enemy skips all other logic. It rises 15 px per
				// frame and cycles its facing through 1..4.
				if ((stage == 5 || stage == 6) && enemies[i].fleeing) {
					enemies[i].posY -= 15;
	
					enemies[i].mode++;
	
					if (enemies[i].mode > 4)
						enemies[i].mode = 1;
					continue;
				}
	
				if (enemies[i] == null || enemies[i].fleeing)
					continue;
	
				
				// Squared distance is compared with squared radii. sightRange 3 gives 45 px, so
				// the test becomes des <= 2025.
				int des = distanceSquared(actors[playerIndex].posX, actors[playerIndex].posY, enemies[i].posX, enemies[i].posY);
				
	
				// On these stages enemies never fight. Coming within 45 px makes them flee and
				// counts as a kill.
				if (stage == 5 || stage == 6) {
					if (des <= 45 * 45){
							enemies[i].fleeing = true;
							killEnemy(i + 45);
					}
					continue;
				} 
				
				enemies[i].chasing = false;
	
				// While the window is open, an enemy that stays within 45 px for 85 frames takes
				// 200 damage. Leaving the radius resets the count.
				if (bossDefeated && des <= 45 * 45) {
					enemies[i].chargeTicks++;
	
					if (enemies[i].chargeTicks >= 85) {
						enemies[i].hp -= 200;
						enemies[i].hitValue = 99;
						enemies[i].chargeTicks = 0;
						if (enemies[i].hp <= 0)
							killEnemy(i + 45);
	
						enemies[i].hurt = true;
						enemies[i].hurtTicks = 0;
						continue;
					}
				} else
					enemies[i].chargeTicks = 0;
	
				// 范围技能伤害
				if(skillTimer == 33 && des <= 60 * 60){
	
					// Damage lands only on the frame where skillTimer equals 33, so each enemy
					// within 60 px takes 20 once per cast.
					enemies[i].hp -= 20;
					enemies[i].hitValue = 30;
	
					beginPassSkill();
	
					if (enemies[i].hp <= 0)
						killEnemy(i + 45);
	
					enemies[i].hurt = true;
					enemies[i].hurtTicks = 0;
				}
	
				// 怪攻击主人
				if (enemies[i].type == 11 && enemies[i].attackTicks >= 1) {
	
					// A type 11 enemy that has started attacking stays in place here, recovering
					// from hurt and striking every attackInterval ticks. attackInterval must be
					// nonzero for the modulo.
					if (enemies[i].hurt) {
	
						enemies[i].hurtTicks++;
	
						if (enemies[i].hurtTicks >= 6) {
							enemies[i].hurtTicks = 0;
							enemies[i].hurt = false;
						}
	
					}
					enemies[i].animFrame = 1;
					enemies[i].state = 2;
					enemies[i].attackTicks++;
	
					if (enemies[i].attackTicks % enemies[i].attackInterval == 0) {
						enemies[i].animFrame = 0;
						// paused2 blocks damage to the player, but the attack timer still resets.
						if(!paused2){
						if (mapLayers[0][enemies[i].lastY][enemies[i].lastX] >= 41) {
							// 人物被怪打到动画
							actors[mapLayers[0][enemies[i].lastY][enemies[i].lastX] - 41].state = 2;
							actors[mapLayers[0][enemies[i].lastY][enemies[i].lastX] - 41].animFrame = 0;
							actors[mapLayers[0][enemies[i].lastY][enemies[i].lastX] - 41].hp -= 2;
							if (actors[mapLayers[0][enemies[i].lastY][enemies[i].lastX] - 41].hp <= 0) {
								endState = 2;
							
							}
						}
						}
						enemies[i].attackTicks = 0;
						enemies[i].state = 1;
						
					}
					
					continue;
				}
	
				// 玩家进入视野时开始追逐
				if (!enemies[i].hurt && enemies[i].posX > (cameraX - 30) && enemies[i].posX < (cameraX+ screenWidth + 30)
						&& enemies[i].posY > (this.cameraY - 30) && enemies[i].posY < (this.cameraY+ screenHeight + 30)) {
	
					// Chasing needs the enemy within 30 px of the visible screen and within
					// sightRange × 15 px. The target is the player's current cell.
					if (des <= (enemies[i].sightRange * 15) * (enemies[i].sightRange * 15)) {
						enemies[i].chasing = true;
						enemies[i].lastX = actors[playerIndex].cols;
						enemies[i].lastY = actors[playerIndex].rows;
					}
				}
	
				// 受击硬直
				if (enemies[i].hurt) {
					enemies[i].hurtTicks++;
	
					if (enemies[i].hurtTicks >= 6) {
						enemies[i].hurtTicks = 0;
						enemies[i].hurt = false;
					}
					continue;
				}
	
				// 攻击行为
				if (des <= (enemies[i].attackRange * 15) * (enemies[i].attackRange * 15)) {
	
					// 追逐策略
					int bb = actors[playerIndex].posX - enemies[i].posX;
					int cc = actors[playerIndex].posY - enemies[i].posY;
	
					// When aligned within 6 px on either axis, the enemy attacks. Otherwise it
					// turns toward the player along the longer gap.
					if (Math.abs(bb) <= 1 * 6 || Math.abs(cc) <= 1 * 6) {
					
						if (enemies[i].state != 2) {
							enemies[i].mode = getDirection(enemies[i].cols,
									enemies[i].rows, enemies[i].lastX, enemies[i].lastY);
							enemies[i].animFrame = 0;
							enemies[i].state = 2;
							enemies[i].attackTicks = 1;
	
							if (enemies[i].type == 11) {
								enemies[i].animFrame = 1;
								continue;
							}
						}
						
						if (enemies[i].attackTicks % enemies[i].attackInterval == 0) {
							enemies[i].animFrame = 1;
							if(!paused2){
								actors[mapLayers[0][enemies[i].lastY][enemies[i].lastX] - 41].state = 2;
								actors[mapLayers[0][enemies[i].lastY][enemies[i].lastX] - 41].animFrame = 0;
								actors[mapLayers[0][enemies[i].lastY][enemies[i].lastX] - 41].hp -= 2;
								if (actors[mapLayers[0][enemies[i].lastY][enemies[i].lastX] - 41].hp <= 0) {
									endState = 2;
								}
							}
						}
							enemies[i].attackTicks++;
						
						continue;
	
					} 
					if (Math.abs(bb) < Math.abs(cc)) {
						if (bb > 0) {
							enemies[i].state = 1;
							enemies[i].selectedIndex = 4;
						} else {
							enemies[i].state = 1;
							enemies[i].selectedIndex = 3;
						}
					} 
					else if (cc > 0) {
						enemies[i].state = 1;
						enemies[i].selectedIndex = 2;
					} else{
						enemies[i].state = 1;
						enemies[i].selectedIndex = 1;
					}
				} else if (enemies[i].chasing) {
					enemies[i].state = 1;
					enemies[i].selectedIndex = getDirection(enemies[i].cols, enemies[i].rows,
							enemies[i].lastX, enemies[i].lastY);
	
					// A blocked move drops the chase target, so patrol resumes.
					if (!moveActor(enemies[i], enemies[i].selectedIndex)) {
						enemies[i].lastY = -1;
						enemies[i].lastX = -1;
						enemies[i].chasing = false;
					}
	
				} else if (enemies[i].lastX != -1 && enemies[i].lastY != -1) {
					enemies[i].lastX = enemies[i].path[enemies[i].pathIndex][0];
					enemies[i].lastY = enemies[i].path[enemies[i].pathIndex][1];
					enemies[i].selectedIndex = getDirection(enemies[i].cols, enemies[i].rows,
							enemies[i].lastX, enemies[i].lastY);
				}
	
				// 巡逻模式
				if ((enemies[i].lastX == -1 && enemies[i].lastY == -1)
						&& (enemies[i].cols != enemies[i].path[enemies[i].pathIndex][0] || enemies[i].rows != enemies[i].path[enemies[i].pathIndex][1])) {
					enemies[i].lastX = enemies[i].path[enemies[i].pathIndex][0];
					enemies[i].lastY = enemies[i].path[enemies[i].pathIndex][1];
					enemies[i].selectedIndex = getDirection(enemies[i].cols, enemies[i].rows,enemies[i].lastX, enemies[i].lastY);
				}
	
				if ((enemies[i].lastX == -1 && enemies[i].lastY == -1)
						&& (enemies[i].cols == enemies[i].path[enemies[i].pathIndex][0] && enemies[i].rows == enemies[i].path[enemies[i].pathIndex][1])
						&& enemies[i].path.length != 1) {
					// Patrol walks the path back and forth, reversing at the first and last
					// points.
					if (enemies[i].pathForward) {
						enemies[i].pathIndex++;
						if (enemies[i].pathIndex >= enemies[i].path.length - 1)
							enemies[i].pathForward = !enemies[i].pathForward;
					} else {
						enemies[i].pathIndex--;
						if (enemies[i].pathIndex <= 0)
							enemies[i].pathForward = !enemies[i].pathForward;
					}
					enemies[i].lastX = enemies[i].path[enemies[i].pathIndex][0];
					enemies[i].lastY = enemies[i].path[enemies[i].pathIndex][1];
					enemies[i].selectedIndex = getDirection(enemies[i].cols, enemies[i].rows,
							enemies[i].lastX, enemies[i].lastY);
				}
	
				if (enemies[i].path.length == 1 && enemies[i].state != 2)// 静止模式
					enemies[i].state = 0;
	
				if ((enemies[i].lastX != -1 && enemies[i].lastY != -1)
						&& enemies[i].state != 2) {
					int dir = enemies[i].selectedIndex;
					enemies[i].mode = dir;
					enemies[i].state = 1;
	
					// Steps are 4 px per frame and happen only when moveActor allows them.
					if (dir == 1 && moveActor(enemies[i], 1))
						enemies[i].posY -= 2 * 2;
					if (dir == 2 && moveActor(enemies[i], 2))
						enemies[i].posY += 2 * 2;
					if (dir == 3 && moveActor(enemies[i], 3))
						enemies[i].posX -= 2 * 2;
					if (dir == 4 && moveActor(enemies[i], 4))
						enemies[i].posX += 2 * 2;
	
					// 跨过格子时更新地图占位
					if (enemies[i].cols != enemies[i].posX / 15
							|| enemies[i].rows != enemies[i].posY / 8) {
						// Leaving a cell clears its code and removes the 3 added to layer 1; the
						// new cell receives both. These paired updates must stay together or layer
						// 1 drifts.
						mapLayers[0][enemies[i].rows][enemies[i].cols] = -1;
						mapLayers[1][enemies[i].rows][enemies[i].cols] -= 3;
	
						enemies[i].stepCount++;
	
						enemies[i].cols = enemies[i].posX / 15;
						enemies[i].rows = enemies[i].posY / 8;
						mapLayers[0][enemies[i].rows][enemies[i].cols] = (byte) (45 + i);
						mapLayers[1][enemies[i].rows][enemies[i].cols] += 3;
						// Reaching the target cell clears it so a new one is chosen.
						if (enemies[i].cols == enemies[i].lastX
								&& enemies[i].rows == enemies[i].lastY) {
							enemies[i].lastX = -1;
							enemies[i].lastY = -1;
						}
					}
	
				}
	
			}
	
	
		} catch (Exception exception1) {
			System.out.println((new StringBuffer()).append("aaa exp ").append(exception1).toString());
		}
	}

	// 每9个字符分为一行
	private void setMessage(String message) {
		command = 9;
		explosionFrame = 9;

		pendingText = message;
		// A 20-character message gives 20 / 9 + 1 = 3 lines of 9, 9 and 2 characters. An empty
		// message gives zero lines.
		textLines = new String[pendingText.length() % 9 == 0 ? pendingText.length() / 9 : pendingText.length() / 9 + 1];

		for (int i = 0; i < textLines.length; i++) {
			textLines[i] = (i != textLines.length - 1) ? pendingText.substring(i * 9, i * 9 + 9) : pendingText.substring(i * 9, pendingText.length());
		}
		dialogScroll = 0;
		hintTicks = 9;
	}

	// 返回方向：1上 2下 3左 4右
	private static int getDirection(int i, int j, int k, int l) {
		// When both axes differ, the axis with the smaller gap wins. From (0,0) to (3,1) the gaps
		// are 3 and 1, so this returns 2 (down). Ties go vertical, and the same cell returns 4.
		int i1 = i - k;
		int j1 = j - l;

		if (i1 < 0) {
			i1 = -1 * i1;
		}

		if (j1 < 0) {
			j1 = -1 * j1;
		}

		if (j1 == 0) {
			return i <= k ? 4 : 3;
		}

		if (i1 == 0) {
			return j <= l ? 2 : 1;
		}

		if (i1 >= j1) {
			return j <= l ? 2 : 1;
		}
		return i <= k ? 4 : 3;
	}

	private void saveStage(int stage) {
		// savedChapter is reloaded first, so stored progress only ever increases.
		loadProgress();
		if (savedChapter < stage) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(stream);
			try {
				// write(int) stores only the low 8 bits of stage.
				data.write(stage);
				byte[] bytes = stream.toByteArray();
				RecordStore store = RecordStore.openRecordStore("DaHua", true);
				// In an empty store, the first addRecord gets record ID 1, which later saves
				// overwrite.
				if (store.getNumRecords() == 0) {
					store.addRecord(bytes, 0, bytes.length);
				} else {
					store.setRecord(1, bytes, 0, bytes.length);
				}
				store.closeRecordStore();
			} catch (Exception ex) {
				System.out.println("error in save " + ex);
			}
		}
	}

}
