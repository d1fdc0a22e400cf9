package valvadex.lang.ref;

public class OBJECT<T> {
	public T value;
}
