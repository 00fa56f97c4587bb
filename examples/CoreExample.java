import com.pelnenor.jna.HNString;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypes;

/**
 * Uses the library as a caller would: loaded modules, a type looked up by name, a string through
 * native memory and back, and a failing call coming back as its Java exception.
 */
public class CoreExample {

	public static void main(String[] args) {
		for (NModule module : NModule.getLoadedModules()) {
			System.out.println("Module: " + module.getName() + " " + module.getVersion());
		}

		NType type = NType.getType("NMemoryStream");
		System.out.println("Type: " + type.getName() + ", base " + type.getBaseType().getName() + ", code " + type.getTypeCode());

		String text = "Grüße, ħ€łłø — 日本";
		// The native copy must be freed by the caller; the finally frees it even when printing
		// throws.
		HNString hText = NTypes.toNativeString(text);
		try {
			// The non-ASCII text checks that conversion to native memory and back keeps every
			// character.
			System.out.println("String: " + NTypes.toString(hText) + " (round trip " + (text.equals(NTypes.toString(hText)) ? "equal" : "different") + ")");
		} finally {
			NTypes.free(hText);
		}

		try {
			// This lookup is meant to fail, so the native error comes back as the RuntimeException
			// caught below.
			NType.getType("NoSuchType", true);
		} catch (RuntimeException e) {
			System.out.println("Error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}
}
