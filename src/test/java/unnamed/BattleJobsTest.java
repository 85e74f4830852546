package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ea.product.InGame;
import com.ea.product.MainMIDlet;
import com.ea.product.RawPlayer;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * The battle against the stand-in server: an encounter (9/1) opens "batl" (9/-6), the orders
 * (9/2 attack, 9/8 defend, 9/9 escape, 9/5 catch) go to the server, which resolves each round from
 * the fighters' numbers (9/-2 records, 9/-4 numbers) and ends the battle (9/-5) back on the map. A
 * grade 1 role strikes for 15 - 6/2 = 12, the wolf (24 life) for 14 - 6/2 = 11, halved on a defender.
 * A skill (9/3) adds its mana cost to the blow, a prop (9/4) heals by its "hp", and on the field
 * (stance 1 in 3/-6) the steps meet monsters.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleJobsTest {
	@Rule
	public final InGame game = new InGame();
	private Player role;

	/** The role meets a monster on the map, as a step there does. */
	private BattleScene encounter(String name) throws Exception {
		role = game.enter(name);
		role.accepts("sfenemy", null);
		InGame.await("the battle", () -> InGame.screen("batl") && BattleScene.current != null);
		return BattleScene.current;
	}

	private static Entity fighter(BattleScene battle, String side, int index) throws Exception {
		Field field = BattleScene.class.getDeclaredField(side);
		field.setAccessible(true);
		return ((Entity[]) field.get(battle))[index];
	}

	/** Gives the order and confirms its target, as the select key does. */
	private static void order(BattleScene battle, String action) {
		InGame.run(action);
		battle.handleKeyEvent(0, (byte) 10, 16);
	}

	private static void awaitRound(BattleScene battle, int round) throws Exception {
		InGame.await("round " + round, () -> battle.roundNumber == round && battle.isIdle());
	}

	@Test
	public void attacksUntilTheMonsterFallsAndTheRoleGainsItsExperience() throws Exception {
		BattleScene battle = encounter("Chiến");
		Entity wolf = fighter(battle, "enemyFighters", 0);
		Entity self = fighter(battle, "myFighters", 0);
		assertEquals(24, wolf.getHp());

		order(battle, "att");
		awaitRound(battle, 2);
		assertEquals(12, wolf.getHp());
		assertEquals(89, self.getHp());

		order(battle, "att");
		InGame.await("back on the map", () -> InGame.screen("risk") && BattleScene.current == null);
		assertEquals(0, wolf.getHp());
		// the role keeps its life and gains the wolf's experience (2/-7)
		InGame.await("the role's numbers", () -> role.getExp() == 20);
		assertEquals(89, role.getHp());
	}

	@Test
	public void aDefenderTakesHalfTheBlow() throws Exception {
		BattleScene battle = encounter("Thủ");
		Entity self = fighter(battle, "myFighters", 0);

		InGame.run("defe");
		awaitRound(battle, 2);
		assertEquals(100 - 11 / 2, self.getHp());
	}

	@Test
	public void aQuickerRoleEscapesUnharmed() throws Exception {
		BattleScene battle = encounter("Chạy");

		Entity self = fighter(battle, "myFighters", 0);
		InGame.run("flee");
		InGame.await("back on the map", () -> InGame.screen("risk") && BattleScene.current == null);
		assertEquals(100, self.getHp());
		assertEquals(100, role.getHp());
	}

	@Test
	public void aWoundedMonsterIsCaughtAsAPet() throws Exception {
		BattleScene battle = encounter("Bắt");
		int pets = role.petMap.size();
		// at full life the wolf slips away and the catch costs its mana
		order(battle, "catch");
		awaitRound(battle, 2);
		assertEquals(40, fighter(battle, "myFighters", 0).getMp());
		order(battle, "att");
		awaitRound(battle, 3);

		order(battle, "catch");
		InGame.await("back on the map", () -> InGame.screen("risk") && BattleScene.current == null);
		InGame.await("the new pet", () -> role.petMap.size() == pets + 1);
	}

	@Test
	public void aSkillCostsItsManaAndStrikesHarder() throws Exception {
		BattleScene battle = encounter("Kiếm");
		InGame.run("uskil");
		InGame.await("the skills", () -> MainMIDlet.getWidget("baus") != null);
		GameItem sword = (GameItem) Player.localPlayer.collectUsableItems().getAt(0);
		// "Kiếm khí" costs 10 mana and strikes the wolf for 12 + 10
		BattleScreen.instance.accepts("uesk", new Object[] { sword });
		battle.handleKeyEvent(0, (byte) 10, 16);
		awaitRound(battle, 2);
		assertEquals(24 - 22, fighter(battle, "enemyFighters", 0).getHp());
		assertEquals(40, fighter(battle, "myFighters", 0).getMp());
	}

	@Test
	public void aHealingPotionGivesBackTheLifeTheWolfTook() throws Exception {
		BattleScene battle = encounter("Thuốc");
		Entity self = fighter(battle, "myFighters", 0);
		order(battle, "att");
		awaitRound(battle, 2);
		assertEquals(89, self.getHp());

		InGame.await("the potions", () -> role.getEquipCache(0).findByCategoryType("prop", "drug") != null);
		ItemSlot potion = role.getEquipCache(0).findByCategoryType("prop", "drug");
		InGame.run("uprop");
		InGame.await("the props", () -> MainMIDlet.getWidget("baup") != null);
		InGame.run("chag(0)");
		// the potion heals up to 50 (back to 100) before the wolf strikes again for 11
		BattleScreen.instance.accepts("usep", new Object[] { potion });
		battle.handleKeyEvent(0, (byte) 10, 16);
		awaitRound(battle, 3);
		assertEquals(89, self.getHp());
	}

	@Test
	public void aShortcutToAnItemNoLongerHeldIsRefused() throws Exception {
		encounter("Phím");
		SkillFrame.shortcutMap.put(new Integer(1), new Integer(987654));
		try {
			assertFalse(BattleScreen.useShortcut(1));
		} finally {
			SkillFrame.shortcutMap.remove(new Integer(1));
		}
	}

	@Test
	public void walkingTheFieldMeetsAMonster() throws Exception {
		role = game.enter("Dạo");
		// the town has no monsters; the field's stance (3,-6) makes each step there a chance to meet one
		int[][] cells = { { 5, 7 }, { 2, 2 } };
		for (int i = 0; !InGame.screen("batl") && i < 40; i++) {
			int[] cell = cells[i % 2];
			ActivityScreen.sendTradeOffer(2, new Integer(cell[0]), new Integer(cell[1]));
			InGame.await("a walk", () -> InGame.screen("batl") || RiskScene.instance != null && "Hoang".equals(RiskScene.instance.getMapName())
					&& role.getCharacter().tileX == cell[0] && role.getCharacter().tileY == cell[1]);
		}
		InGame.await("the battle", () -> InGame.screen("batl") && BattleScene.current != null);
		assertEquals(24, fighter(BattleScene.current, "enemyFighters", 0).getHp());
	}

	/** The second player enters the game and meets a monster; its role's id. */
	private static int fight(RawPlayer other, String name) throws IOException {
		int id = other.enter(name);
		other.send(9, 1, (byte) 0);
		other.await(9, -6);
		return id;
	}

	@Test
	public void anotherRolesBattleIsWatchedRoundByRoundUntilTheWatcherLeaves() throws Exception {
		RawPlayer other = new RawPlayer(game.server.getPort());
		int fighter = fight(other, "Đấu");
		role = game.enter("Xem");
		// watching (9/12) opens the other role's battle locked, with that role on the near side
		BattleScreen.renderer.newMessage((byte) 9, (byte) 12).writeInt(fighter).enqueue();
		InGame.await("the watched battle", () -> InGame.screen("batl") && BattleScene.current != null);
		BattleScene battle = BattleScene.current;
		assertEquals(true, battle.isLocked());
		assertEquals(fighter, fighter(battle, "myFighters", 0).getId());
		Entity wolf = fighter(battle, "enemyFighters", 0);

		// the fighter's attack (9/2 on slot 9) plays on the watcher's screen too
		other.send(9, 2, (byte) 0, (byte) 9);
		InGame.await("round 2", () -> battle.roundNumber == 2);
		assertEquals(12, wolf.getHp());

		InGame.run("backview");
		InGame.await("back on the map", () -> InGame.screen("risk") && BattleScene.current == null);
		other.close();
	}

	@Test
	public void aChallengedRoleFightsBackAndBothTakeTheirBlows() throws Exception {
		RawPlayer other = new RawPlayer(game.server.getPort());
		int rival = other.enter("Địch");
		role = game.enter("Thách");
		// the challenge (9/10) opens the battle for both; the challenger stands on the near side
		BattleScreen.showEffect(rival);
		InGame.await("the duel", () -> InGame.screen("batl") && BattleScene.current != null);
		other.await(9, -6);
		BattleScene battle = BattleScene.current;
		Entity self = fighter(battle, "myFighters", 0);
		Entity enemy = fighter(battle, "enemyFighters", 0);
		assertEquals(role.getId(), self.getId());
		assertEquals(rival, enemy.getId());

		// the round waits for both orders: each strikes the other for 15 - 6/2 = 12
		order(battle, "att");
		other.send(9, 2, (byte) 0, (byte) 0);
		awaitRound(battle, 2);
		assertEquals(88, self.getHp());
		assertEquals(88, enemy.getHp());
		other.close();
	}
}
