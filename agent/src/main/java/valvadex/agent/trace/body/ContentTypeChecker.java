package valvadex.agent.trace.body;

public class ContentTypeChecker {
	public static boolean checkAllowed(String contentType) {
		if (contentType == null)
			return false;
		String ct = contentType.toLowerCase();
		return ct.startsWith("text/") || ct.contains("json") || ct.contains("xml")
				|| ct.startsWith("application/x-www-form-urlencoded");
	}
}
