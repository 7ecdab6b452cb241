import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public long frameTime;
	public Image backBuffer;
	public GameBoard[] actors = new GameBoard[4];
	public GameBoard[] enemies;
	public int screenWidth = 128;
	public int screenHeight = getHeight();
	public int gameState = 0;
	public int menuIndex = 0;
	public int menuTop = 0;
	public int stateTimer;
	public int currentKey;
	public int keyRepeat;
	public int stage;
	public int cameraX;
	public int cameraY;
	public String dialogText;
	public int frameCounter;
	public int messageTimer;
	public int scoreValue;
	// ground layer [row][column]
	public byte[][] groundMap;
	// object layers [layer][row][column]
	public byte[][][] objectMap;
	public int objectRows;
	public int objectColumns;
	public Sprite[] groundSprites;
	public Sprite[] objectSprites;
	public int enemyCount;
	public int rowStep;
	public int groundColumns;
	public int groundRows;
	// sprite index per object tile, negative means mirrored
	public byte[] objectTileFrames;
	// sprite index per ground tile, negative values encode a transform in the hundreds
	public int[] groundTileFrames;
	public Image backgroundImage;
	public String pendingText;
	public int screenState;
	public Sprite[][] characterSprites;
	public Sprite[] attackSprites;
	public byte[][] playerFrames;
	public int attackHoldTimer;
	public int attackLevel;
	public byte[][] attackFrameTable;
	public byte[][] enemyFrames;
	private Image torchImage;
	private boolean playerDizzy;
	private int dizzyFrame;
	private int hitFrame;
	private Image dizzyImage;
	private Sprite[] slashSprites;
	private Sprite auraSprite;
	private int skillTimer;
	private Image[] hitImages;
	private Image[] enemyHitImages;
	private Image markerImage;
	private int[] markerColumns;
	private int[] markerRows;
	public Image[] castEffectImages;

	private void paintMap(Graphics graphics) {
		try {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			int originX = 0;
			// Isometric layout: each row moves the origin 15 right and 8 down, and each column
			// moves 15 right and 8 up. Row 1, column 2 lands at x 45, y origin-8. Starting half
			// the map height down keeps the upward columns on the canvas.
			int originY = groundRows * rowStep / 2;
			for (int row = 0; row < groundRows; row++) {
				for (int col = 0; col < groundColumns; col++) {
					byte tile = groundMap[row][col];
					int tileX = originX + col * 15;
					int tileY = originY - col * 8;
					// Cull with a margin of two tile widths and two tile heights so partly visible
					// edge tiles still draw.
					if (tileX >= cameraX - 30 && tileX <= cameraX + screenWidth + 30 && tileY >= cameraY - 16
							&& tileY <= cameraY + screenHeight + 16) {
						// Ground tiles are 1-based. A tile value of 0 throws, and the outer catch
						// then drops the rest of the map for this frame.
						int frame = groundTileFrames[tile - 1];
						// drawSprite anchors at bottom centre, so the tile's top-left point is
						// shifted by half a tile width and a full tile height.
						int drawX = tileX - cameraX + 15;
						int drawY = tileY - cameraY + 8;
						if (frame >= 0) {
							drawSprite(graphics, groundSprites[frame], drawX, drawY, 0);
						} else if (-1 * frame / 100 == 0) {
							drawSprite(graphics, groundSprites[frame * -1], drawX, drawY, 2);
						} else if (-1 * frame / 100 == 1) {
							drawSprite(graphics, groundSprites[(frame + 100) * -1], drawX, drawY, 1);
						} else if (-1 * frame / 100 == 2) {
							drawSprite(graphics, groundSprites[(frame + 200) * -1], drawX, drawY, 3);
						}
					}
				}
				originX += 15;
				originY += 8;
			}
			if (screenState == 9) {
				int rowEnd;
				if ((rowEnd = (cameraY + screenHeight) / 8 + 4) >= objectRows) {
					rowEnd = objectRows - 1;
				}
				int colEnd;
				if ((colEnd = (cameraX + screenWidth + 19) / 15 + 1) >= objectColumns) {
					colEnd = objectColumns - 1;
				}
				int rowStart;
				if ((rowStart = cameraY / 8 - 1) < 0) {
					rowStart = 0;
				}
				int colStart;
				if ((colStart = cameraX / 15) < 0) {
					colStart = 0;
				}
				for (int row = rowStart; row < rowEnd; row++) {
					for (int col = colStart; col < colEnd; col++) {
						byte tile = objectMap[0][row][col];
						if (tile != -1 && tile != -2) {
							if (!isObjectTile(tile)) {
								continue;
							}
							// These four tiles also draw the same sprite 8 px lower before the
							// normal draw. Their frame entry must be non-negative, or the index
							// throws.
							if (tile == 4 || tile == 14 || tile == 15 || tile == 16) {
								drawSprite(graphics, objectSprites[objectTileFrames[tile - 1]], col * 15 - cameraX,
										row * 8 - cameraY + 8, 0);
							}
							if (objectTileFrames[tile - 1] < 0) {
								drawSprite(graphics, objectSprites[-1 * objectTileFrames[tile - 1]],
										col * 15 - cameraX, row * 8 - cameraY, 2);
							} else {
								drawSprite(graphics, objectSprites[objectTileFrames[tile - 1]], col * 15 - cameraX,
										row * 8 - cameraY, 0);
							}
						} else if (tile == -2) {
							// The ground fill depends on the stage: stages 3 to 5 use type 4,
							// stages 6, 7, 11 and 12 use type 5, and all others use type 1.
							int groundType = stage >= 3 && stage <= 5 ? 4
									: stage != 6 && stage != 7 && stage != 11 && stage != 12 ? 1 : 5;
							drawSprite(graphics, groundSprites[groundTileFrames[groundType - 1]], col * 15 - cameraX,
									row * 8 - cameraY + 8, 0);
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("sss " + e);
		}
	}

	// draws the sprite anchored at its bottom centre
	private static void drawSprite(Graphics graphics, Sprite sprite, int x, int y, int transform) {
		// A transform of -1 keeps whatever transform the shared sprite last had, since the
		// transform persists between calls.
		if (transform != -1) {
			sprite.setTransform(transform);
		}
		sprite.setPosition(x - sprite.getWidth() / 2, y - sprite.getHeight());
		sprite.paint(graphics);
	}

	private void paintPeople(Graphics graphics) {
		for (int index = 0; index < 5; index++) {
			// A marker column of 0 means the slot is unused.
			if (markerColumns[index] != 0 && markerColumns[index] * 15 - cameraX > 0
					&& markerColumns[index] * 15 - cameraX < screenWidth && markerRows[index] * 8 - cameraY > 0
					&& markerRows[index] * 8 - cameraY < screenHeight) {
				graphics.setClip(markerColumns[index] * 15 - cameraX - 16, markerRows[index] * 8 - cameraY - 8, 33, 17);
				// The marker image is a strip of two 33 px frames. The clip shows one of them,
				// switching every 4 ticks.
				graphics.drawImage(markerImage, markerColumns[index] * 15 - cameraX - 16 - frameCounter / 4 % 2 * 33,
						markerRows[index] * 8 - cameraY - 8, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		int rowEnd;
		if ((rowEnd = (cameraY + screenHeight) / 8 + 4) >= objectRows) {
			rowEnd = objectRows - 1;
		}
		int colEnd;
		if ((colEnd = (cameraX + screenWidth + 19) / 15 + 1) >= objectColumns) {
			colEnd = objectColumns - 1;
		}
		int rowStart;
		if ((rowStart = cameraY / 8 - 1) < 0) {
			rowStart = 0;
		}
		int colStart;
		if ((colStart = cameraX / 15) < 0) {
			colStart = 0;
		}
		for (int row = rowStart; row < rowEnd; row++) {
			for (int col = colStart; col < colEnd; col++) {
				// A failure here skips only this cell, unlike paintMap where one failure ends the
				// whole pass.
				try {
					byte tile = objectMap[0][row][col];
					if (tile != -1 && tile != -2) {
						if (isObjectTile(tile)) {
							if (tile == 4 || tile == 14 || tile == 15 || tile == 16) {
								drawSprite(graphics, objectSprites[objectTileFrames[tile - 1]], col * 15 - cameraX,
										row * 8 - cameraY + 8, 0);
							}
							if (objectTileFrames[tile - 1] < 0) {
								drawSprite(graphics, objectSprites[-1 * objectTileFrames[tile - 1]],
										col * 15 - cameraX, row * 8 - cameraY, 2);
							} else {
								drawSprite(graphics, objectSprites[objectTileFrames[tile - 1]], col * 15 - cameraX,
										row * 8 - cameraY, 0);
							}
						} else if (tile == 41) {
							paintPlayer(graphics);
							if (hitFrame > 0) {
								graphics.drawImage(hitImages[hitFrame % 3], actors[0].posX - cameraX,
										actors[0].posY - cameraY, 33);
							}
						}
						if (tile >= 45) {
							paintEnemy(graphics, enemies[tile - 45]);
						} else if (tile >= 37 && tile <= 39) {
							// animated torch
							graphics.setClip(col * 15 - cameraX - 5, row * 8 - cameraY - 20 - frameCounter / 6 % 3 * 1,
									10, 20);
							graphics.drawImage(torchImage,
									col * 15 - cameraX - 5 - ((tile - 37) * 2 + frameCounter / 2 % 2) * 10,
									row * 8 - cameraY - 20 - frameCounter / 6 % 3 * 1, 20);
							graphics.setClip(0, 0, screenWidth, screenHeight);
						}
					} else if (tile == -2) {
						int groundType = stage >= 3 && stage <= 5 ? 4
								: stage != 6 && stage != 7 && stage != 11 && stage != 12 ? 1 : 5;
						drawSprite(graphics, groundSprites[groundTileFrames[groundType - 1]], col * 15 - cameraX,
								row * 8 - cameraY + 8, 0);
					}
				} catch (Exception e) {
					System.out.println("paint people " + e);
				}
			}
		}
	}

	private void paintPlayer(Graphics graphics) {
		GameBoard player = actors[0];
		if (player.type == 10 || player.type == 9) {
			drawSprite(graphics, characterSprites[player.type][player.frame], player.posX - cameraX,
					player.posY - cameraY, player.direction != 3 ? 0 : 2);
			player.frame++;
			if (player.frame >= 2) {
				player.frame = 0;
			}
		} else if (player.state == 3) {
			// Direction 4 reuses direction 3's row, mirrored.
			if (player.direction == 4) {
				drawSprite(graphics, attackSprites[attackFrameTable[2][player.frame]], player.posX - cameraX,
						player.posY - cameraY + 10, 2);
			} else {
				drawSprite(graphics, attackSprites[attackFrameTable[player.direction - 1][player.frame]],
						player.posX - cameraX, player.posY - cameraY + 10, 0);
			}
			// the attack ends once its last frame has been held long enough
			boolean attackDone = false;
			// attackLevel sets the last attack frame (level 1 is frame 0, 2 is frame 1, 3 is frame
			// 2, 4 is frame 4). Levels 1 to 3 then hold it for 5 paints, while level 4 ends on its
			// first paint there. Any other level never ends the attack.
			switch (attackLevel) {
				case 1:
					if (player.frame < 0) {
						player.frame++;
					} else {
						attackHoldTimer++;
						attackDone = attackHoldTimer >= 5;
					}
					break;
				case 2:
					if (player.frame < 1) {
						player.frame++;
					} else {
						attackHoldTimer++;
						attackDone = attackHoldTimer >= 5;
					}
					break;
				case 3:
					if (player.frame < 2) {
						player.frame++;
					} else {
						attackHoldTimer++;
						attackDone = attackHoldTimer >= 5;
					}
					break;
				case 4:
					if (player.frame < 4) {
						player.frame++;
					} else {
						attackHoldTimer++;
						attackDone = attackHoldTimer >= 0;
					}
					break;
				default:
					break;
			}
			if (attackDone) {
				attackHoldTimer = 0;
				player.state = 0;
				player.frame = 0;
				attackLevel = 0;
			}
		} else {
			if (player.direction == 4) {
				drawSprite(graphics, characterSprites[0][playerFrames[6 + player.state][player.frame]],
						player.posX - cameraX, player.posY - cameraY + 7, 2);
			} else {
				drawSprite(graphics,
						characterSprites[0][playerFrames[(player.direction - 1) * 3 + player.state][player.frame]],
						player.posX - cameraX, player.posY - cameraY + 7, 0);
			}
			player.frame++;
			if (player.frame >= playerFrames[(player.direction - 1) * 3 + player.state].length) {
				// State 2 plays once and then returns to state 0.
				if (player.state == 2) {
					player.state = 0;
				}
				player.frame = 0;
			}
			if (playerDizzy) {
				graphics.setClip(player.posX - cameraX - 20, player.posY - cameraY - 70, 40, 40);
				graphics.drawImage(dizzyImage, player.posX - cameraX - 20 - dizzyFrame % 2 * 40,
						player.posY - cameraY - 70, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			} else if (skillTimer > 20 && skillTimer < 30) {
				int slashX = 0;
				int slashY = 0;
				int transform = 0;
				switch (player.direction) {
					case 1:
						transform = 0;
						slashX = player.posX - cameraX - 10;
						slashY = player.posY - cameraY - 10;
						break;
					case 2:
						transform = 2;
						slashX = player.posX - cameraX + 6;
						slashY = player.posY - cameraY + 5;
						break;
					case 3:
						transform = 2;
						slashX = player.posX - cameraX - 15 - 5;
						slashY = player.posY - cameraY;
						break;
					case 4:
						transform = 0;
						slashX = player.posX - cameraX + 15;
						slashY = player.posY - cameraY;
						break;
					default:
						break;
				}
				if (skillTimer % 2 == 0) {
					if (transform == 0) {
						graphics.setClip(slashX - 15 - 7, slashY - 26, 14, 26);
						drawSprite(graphics, slashSprites[0], slashX - 15, slashY, transform);
					} else {
						graphics.setClip(slashX + 15 - 7, slashY - 26, 14, 26);
						drawSprite(graphics, slashSprites[0], slashX + 15, slashY, transform);
					}
				} else {
					graphics.setClip(slashX - 20, slashY - 26, 40, 26);
					drawSprite(graphics, slashSprites[1], slashX, slashY, transform);
					vibrate(15);
					if (skillTimer >= 25) {
						skillTimer = 0;
					}
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (player.direction == 1) {
					if (player.direction == 4) {
						drawSprite(graphics, characterSprites[0][playerFrames[8 + player.state][player.frame]],
								player.posX - cameraX, player.posY - cameraY, 2);
					} else {
						drawSprite(graphics,
								characterSprites[0][playerFrames[(player.direction - 1) * 4 + player.state][player.frame]],
								player.posX - cameraX, player.posY - cameraY, 0);
					}
				}
			} else if (skillTimer > 30) {
				int auraX = player.posX - cameraX;
				int auraY = player.posY - cameraY - 35;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawSprite(graphics, auraSprite, auraX, auraY, skillTimer % 2 == 0 ? 2 : 0);
				if (skillTimer >= 35) {
					skillTimer = 0;
				}
			}
		}
	}

	private void paintEnemy(Graphics graphics, GameBoard enemy) {
		int offsetX = 0;
		int offsetY = 0;
		int shift = 2;
		// Enemies are nudged along their facing by 2 px, by 3 in state 2, and by 5 px backwards
		// while knocked back.
		if (enemy.state == 2) {
			shift = 3;
		} else if (enemy.knockedBack) {
			shift = -5;
			System.out.println("beKnock");
		}
		switch (enemy.direction) {
			case 1:
				offsetY = 0 - shift;
				break;
			case 2:
				offsetY = 0 + shift;
				break;
			case 3:
				offsetX = 0 - shift;
				break;
			case 4:
				offsetX = 0 + shift;
				break;
			default:
				break;
		}
		if (enemy.direction == 4) {
			drawSprite(graphics, characterSprites[enemy.type][enemyFrames[6 + enemy.state][enemy.frame]],
					enemy.posX - cameraX + offsetX, enemy.posY - cameraY + offsetY + 10, 2);
		} else {
			drawSprite(graphics,
					characterSprites[enemy.type][enemyFrames[(enemy.direction - 1) * 3 + enemy.state][enemy.frame]],
					enemy.posX - cameraX + offsetX, enemy.posY - cameraY + offsetY + 10, 0);
		}
		// animation pauses while a message is shown
		if ((enemy.state != 2 || enemy.frame != 0) && pendingText == null && dialogText == null) {
			enemy.frame++;
		}
		if (enemy.frame >= enemyFrames[(enemy.direction - 1) * 3 + enemy.state].length) {
			enemy.frame = 0;
		}
		if (enemy.stunTimer != 0) {
			graphics.setColor(255);
			// The stun bar shrinks from 30 px at 0 to nothing at 85. A stunTimer of 34 gives 18
			// px.
			graphics.fillRect(enemy.posX - cameraX + offsetX - 15, enemy.posY - cameraY + offsetY + 10 - 42,
					30 - 30 * enemy.stunTimer / 85, 2);
			graphics.setClip(enemy.posX - cameraX - 20, enemy.posY - cameraY - 40, 40, 40);
			graphics.drawImage(dizzyImage, enemy.posX - cameraX - 20 - dizzyFrame % 2 * 40, enemy.posY - cameraY - 40,
					20);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		if (enemy.knockedBack) {
			graphics.drawImage(enemyHitImages[enemy.hitTimer % 2], enemy.posX - cameraX + offsetX,
					enemy.posY - cameraY + offsetY + 10, 33);
			// health bar
			graphics.setColor(16711680);
			// Health width scales to 30 px: 20 of 40 health gives 15 px. A zero maximum throws,
			// which ends up in paintPeople's per-cell catch.
			graphics.fillRect(enemy.posX - 15 - cameraX, enemy.posY - 40 - cameraY,
					30 * enemy.health / getMaxHealth(enemy.type), 3);
			graphics.setColor(0);
			graphics.drawRect(enemy.posX - 15 - cameraX, enemy.posY - 40 - cameraY, 30, 3);
			// The hit number drifts 2 px right per hitTimer tick while bobbing vertically.
			drawValue(graphics, enemy.hitValue, enemy.posX + 15 - cameraX + enemy.hitTimer * 2,
					enemy.posY - 40 - cameraY - enemy.hitTimer % 4 + enemy.hitTimer / 4 * 2);
		}
		if (enemy.type == 11 && enemy.castTimer > 0) {
			// Before tick 7 the cast effect alternates images 0 and 1; from then on it alternates
			// 1 and 2.
			if (enemy.castTimer < 7) {
				graphics.drawImage(castEffectImages[enemy.castTimer % 2], enemy.castColumn * 15 - cameraX,
						enemy.castRow * 8 - cameraY, 33);
			} else {
				graphics.drawImage(castEffectImages[enemy.castTimer % 2 + 1], enemy.castColumn * 15 - cameraX,
						enemy.castRow * 8 - cameraY, 33);
			}
		}
	}
}
