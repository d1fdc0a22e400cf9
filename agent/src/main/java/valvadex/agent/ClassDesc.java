package valvadex.agent;

/**
 * 로딩 중인 클래스에 대해 transformer가 알고 있는 정보.
 */
public class ClassDesc {
	/**
	 * Values from the original class header, before weaving; names use '/' separators.
	 */
	public int access;
	public String name;
	public String superName;
	public String[] interfaces;

	public ClassDesc(int access, String name, String superName, String[] interfaces) {
		this.access = access;
		this.name = name;
		this.superName = superName;
		this.interfaces = interfaces;
	}
}
