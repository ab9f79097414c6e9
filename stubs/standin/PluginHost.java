package standin;

import com.bralelor.openstack.OpenStackCloudProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Stand-in for the host program that loads the plug-in: {@code PluginHost <job> <arg>...} creates
 * OpenStackCloudProvider, calls the public method named by the job with the arguments (a String is
 * passed as is, JSON is turned into the request type where the method takes one) and prints the
 * result as JSON, or the exception's message.
 */
public class PluginHost {

    public static void main(String[] args) throws Exception {
        Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();
        for (Method method : OpenStackCloudProvider.class.getMethods()) {
            if (method.getName().equals(args[0]) && method.getParameterCount() == args.length - 1) {
                Object[] arguments = new Object[args.length - 1];
                for (int i = 0; i < arguments.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    arguments[i] = type == String.class ? args[i + 1] : gson.fromJson(args[i + 1], type);
                }
                try {
                    System.out.println(gson.toJson(method.invoke(new OpenStackCloudProvider(), arguments)));
                } catch (InvocationTargetException e) {
                    System.out.println("error: " + e.getCause().getMessage());
                    System.exit(1);
                }
                System.exit(0);
            }
        }
        System.out.println("error: no public job " + Arrays.toString(args));
        System.exit(2);
    }
}
