package unnamed;

// Запись истории экранов: тип, данные и выбранный элемент для возврата
public final class Screen {
	public int type;
	public int[] stateIds;
	public int focusExtra;

	/**
	 * stateIds is kept as passed, so later writes to that array show in this entry.
	 */
	public Screen(int type, int[] stateIds, int focusExtra) {
		this.type = type;
		this.stateIds = stateIds;
		this.focusExtra = focusExtra;
	}
}
