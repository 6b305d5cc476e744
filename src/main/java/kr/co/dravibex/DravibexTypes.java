package kr.co.dravibex;

/**
 * Dravibex Types Class
 * 
 * 
 */
public final class DravibexTypes {
	
	private static DravibexTypes instance;
	
	
	/**
	 * DravibexViewLoader uses INTERSTITIAL until another type is set.
	 */
	public enum DravibexType {
		ICON, BANNER, INTERSTITIAL, INTRO, HOME_SECTION, VIRTUAL
	}
	
	/**
	 * DravibexViewLoader uses ALL until another state is set.
	 */
	public enum MenuState {
		
		ALL,
		
		CLOSE_ONLY,
		
		CLOSE_EXCEPT,
		
		DISABLE,
	}
}
