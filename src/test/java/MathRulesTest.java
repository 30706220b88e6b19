import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathRulesTest {

	@Test
	public void sineAndCosineOfNegativeAngles() throws Exception {
		Game.startToTitle();
		assertEquals(-MathUtil.sin(30), MathUtil.sin(-30));
		assertEquals(-256, MathUtil.cos(-180));
	}
}
