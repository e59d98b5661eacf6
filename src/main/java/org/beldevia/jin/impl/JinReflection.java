/*
 * Converts values between primitive, wrapper, String, enum and UUID types, and picks the
 * constructor or method whose parameters best accept a given argument list. getTypes turns
 * arguments into classes, with null marked as void.class. getCastDistance scores a parameter list
 * against those classes using PRIMITIVE_MAP and canCast, and findConstructor and findMethod keep
 * the lowest score through an OrderItem TreeSet. createObject chains these steps and then converts
 * each argument with cast before invoking the constructor. getClassChain and getSuperClasses walk
 * the type hierarchy, and the repository's registration depends on the latter.
 */
package org.beldevia.jin.impl;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.beldevia.jin.JinException;

public class JinReflection{
	/**
	 * Pairs a candidate with its cast distance. ASC orders by weight alone, so inside the TreeSets
	 * below two candidates with equal weight compare as equal, and only the first one added is
	 * kept.
	 */
	private static class OrderItem<T> {
		public static final Comparator<OrderItem<?>> ASC = new Comparator<OrderItem<?>>(){

			@Override
			public int compare(OrderItem<?> o1, OrderItem<?> o2){
				return Integer.compare(o1.weight, o2.weight);
			}
		};

		public final T value;

		public final int weight;

		public OrderItem(final T value, final int weight){
			this.value = value;
			this.weight = weight;
		}
		/**
		 * Compares by value only; the TreeSets ignore this method and use ASC instead.
		 */
		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(final Object obj){
			if(this == obj){
				return true;
			}
			if((obj == null) || (getClass() != obj.getClass())){
				return false;
			}
			final OrderItem other = (OrderItem) obj;
			if((value == null) && (other.value != null)){
				return false;
			}
			if(!value.equals(other.value)){
				return false;
			}
			return true;
		}
		@Override
		public int hashCode(){
			return value == null ? 0 : value.hashCode();
		}
	}

	/**
	 * Maps six primitive types to their wrappers. getCastDistance looks this up in both
	 * directions, so boxing or unboxing a matching pair adds nothing to the distance.
	 */
	private static final Map<Class<?>, Class<?>> PRIMITIVE_MAP;

	static{
		PRIMITIVE_MAP = new HashMap<Class<?>, Class<?>>();
		PRIMITIVE_MAP.put(int.class, Integer.class);
		PRIMITIVE_MAP.put(long.class, Long.class);
		PRIMITIVE_MAP.put(double.class, Double.class);
		PRIMITIVE_MAP.put(float.class, Float.class);
		PRIMITIVE_MAP.put(short.class, Short.class);
		PRIMITIVE_MAP.put(boolean.class, Boolean.class);
	}

	private static Set<?> CAST_SET;

	static{
		// canCast accepts any pair drawn from this set, for example Double to short or String to
		// int, and leaves the actual conversion or parsing to cast.
		CAST_SET = new HashSet<Class<?>>(Arrays.asList(int.class, Integer.class, boolean.class, Boolean.class, double.class, Double.class, float.class, Float.class, long.class, Long.class, short.class, Short.class, String.class));
	}

	/**
	 * Reports whether cast is expected to convert from one class to the other. Any class converts
	 * to String via toString, subtypes go to supertypes, any two members of CAST_SET convert, and
	 * String converts to an enum or UUID. A null class on either side yields false.
	 */
	static boolean canCast(final Class<?> from, final Class<?> to){
		if((from == null) || (to == null)){
			return false;
		}
		if((to == String.class) || instanceOf(from, to)){
			return true;
		}else if(CAST_SET.containsAll(Arrays.asList(from, to))){
			return true;
		}else if((from == String.class) && to.isEnum()){
			return true;
		}else if((from == String.class) && (to == UUID.class)){
			return true;
		}
		return false;
	}

	/**
	 * Returns value untouched when no conversion is needed, and otherwise branches on the target
	 * class. Primitive targets turn null into 0 or false, while wrapper targets keep null. Numeric
	 * narrowing truncates, so Double 3.9 to int gives 3, and true becomes 1. Parse failures and
	 * unknown enum names surface as the JDK's unchecked exceptions, not as JinException.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Object cast(final Object value, final Class<?> castClass) throws JinException{
		if((castClass == null) || (castClass == Object.class)){
			return value;
		}
		// A primitive target never passes this check, because int.class is not assignable from
		// Integer.class, so boxed values reach the branches below.
		if((value != null) && castClass.isAssignableFrom(value.getClass())){
			return value;
		}
		if((castClass == int.class) || (castClass == Integer.class)){
			if((value == null) && (castClass == int.class)){
				return 0;
			}else if((value == null) && (castClass == Integer.class)){
				return null;
			}else if(value instanceof String){
				return Integer.parseInt((String) value);
			}else if(value instanceof Integer){
				return ((Integer) value).intValue();
			}else if(value instanceof Boolean){
				return ((Boolean) value).booleanValue() ? Integer.valueOf(1) : Integer.valueOf(0);
			}else if(value instanceof Double){
				return ((Double) value).intValue();
			}else if(value instanceof Float){
				return ((Float) value).intValue();
			}else if(value instanceof Long){
				return ((Long) value).intValue();
			}else if(value instanceof Short){
				return ((Short) value).intValue();
			}
		}else if(castClass == String.class){
			if(value == null){
				return null;
			}
			return value.toString();
		}else if((castClass == boolean.class) || (castClass == Boolean.class)){
			if((value == null) && (castClass == boolean.class)){
				return false;
			}else if((value == null) && (castClass == Boolean.class)){
				return null;
			}else if(value instanceof String){
				final String lowerCaseStr = ((String) value).toLowerCase();
				// Case-insensitive: "TRUE", "1" and "On" give true, and any other text gives false
				// rather than an error.
				return lowerCaseStr.equals("true") || lowerCaseStr.equals("1") || lowerCaseStr.equals("on");
			}else if(value instanceof Integer){
				return ((Integer) value).intValue() != 0;
			}else if(value instanceof Boolean){
				return ((Boolean) value).booleanValue();
			}else if(value instanceof Double){
				// Goes through intValue, so 0.5 becomes 0 and therefore false.
				return ((Double) value).intValue() != 0;
			}else if(value instanceof Float){
				return ((Float) value).intValue() != 0;
			}else if(value instanceof Long){
				return ((Long) value).intValue() != 0;
			}else if(value instanceof Short){
				return ((Short) value).intValue() != 0;
			}
		}else if((castClass == double.class) || (castClass == Double.class)){
			if((value == null) && (castClass == double.class)){
				return 0.0;
			}else if((value == null) && (castClass == Double.class)){
				return null;
			}else if(value instanceof String){
				return Double.parseDouble((String) value);
			}else if(value instanceof Integer){
				return ((Integer) value).doubleValue();
			}else if(value instanceof Boolean){
				return ((Boolean) value).booleanValue() ? Double.valueOf(1.0) : Double.valueOf(0.0);
			}else if(value instanceof Double){
				return ((Double) value).doubleValue();
			}else if(value instanceof Float){
				return ((Float) value).doubleValue();
			}else if(value instanceof Long){
				return ((Long) value).doubleValue();
			}else if(value instanceof Short){
				return ((Short) value).doubleValue();
			}
		}else if((castClass == float.class) || (castClass == Float.class)){
			if((value == null) && (castClass == float.class)){
				return 0.0f;
			}else if((value == null) && (castClass == Float.class)){
				return null;
			}else if(value instanceof String){
				return Float.parseFloat((String) value);
			}else if(value instanceof Integer){
				return ((Integer) value).floatValue();
			}else if(value instanceof Boolean){
				return ((Boolean) value).booleanValue() ? Float.valueOf(1.0f) : Float.valueOf(0.0f);
			}else if(value instanceof Double){
				return ((Double) value).floatValue();
			}else if(value instanceof Float){
				return ((Float) value).floatValue();
			}else if(value instanceof Long){
				return ((Long) value).floatValue();
			}else if(value instanceof Short){
				return ((Short) value).floatValue();
			}
		}else if((castClass == long.class) || (castClass == Long.class)){
			if((value == null) && (castClass == long.class)){
				return 0l;
			}else if((value == null) && (castClass == Long.class)){
				return null;
			}else if(value instanceof String){
				return Long.parseLong((String) value);
			}else if(value instanceof Integer){
				return ((Integer) value).longValue();
			}else if(value instanceof Boolean){
				return ((Boolean) value).booleanValue() ? Long.valueOf(1l) : Long.valueOf(0l);
			}else if(value instanceof Double){
				return ((Double) value).longValue();
			}else if(value instanceof Float){
				return ((Float) value).longValue();
			}else if(value instanceof Long){
				return ((Long) value).longValue();
			}else if(value instanceof Short){
				return ((Short) value).longValue();
			}
		}else if((castClass == short.class) || (castClass == Short.class)){
			if((value == null) && (castClass == short.class)){
				return (short) 0;
			}else if((value == null) && (castClass == Short.class)){
				return null;
			}else if(value instanceof String){
				return Short.parseShort((String) value);
			}else if(value instanceof Integer){
				return ((Integer) value).shortValue();
			}else if(value instanceof Boolean){
				return ((Boolean) value).booleanValue() ? (short) 1 : (short) 0;
			}else if(value instanceof Double){
				return ((Double) value).shortValue();
			}else if(value instanceof Float){
				return ((Float) value).shortValue();
			}else if(value instanceof Long){
				return ((Long) value).shortValue();
			}else if(value instanceof Short){
				return ((Short) value).shortValue();
			}
		}else if(castClass == UUID.class){
			if(value == null){
				return null;
			}
			return UUID.fromString(value.toString());
		}else if(castClass.isEnum()){
			if(value == null){
				return null;
			}
			// The text must equal a constant's name exactly, otherwise Enum.valueOf throws.
			return Enum.valueOf((Class<? extends Enum>) castClass, value.toString());
		}else if(value == null){
			return null;
		}
		throw JinException.create("Can't cast value:%s -> castClass:%s", value, castClass);
	}

	/**
	 * Converts element by element, position i to castedClasses[i]. Null input gives null and an
	 * empty array gives an empty array whatever the classes are; only a non-empty input with a
	 * missing or differently sized class array raises JinException.
	 */
	public static Object[] cast(final Object[] sources, final Class<?>[] castedClasses) throws JinException{
		if(sources == null){
			return null;
		}else if(sources.length == 0){
			return new Object[0];
		}else if((castedClasses == null) || (sources.length != castedClasses.length)){
			throw JinException.create("Can't cat values:%s to target classes:%s", Arrays.toString(sources), Arrays.toString(castedClasses));
		}
		final Object[] resultArgs = new Object[sources.length];
		for(int i = 0; i < resultArgs.length; i++){
			resultArgs[i] = cast(sources[i], castedClasses[i]);
		}
		return resultArgs;
	}

	/**
	 * arrayCls is the element type, so passing int.class with length 3 yields an int[3]. Any
	 * failure, such as a negative length, is passed to JinException.create.
	 */
	public static Object createArray(final Class<?> arrayCls, final int len) throws JinException{
		try{
			return Array.newInstance(arrayCls, len);
		}catch(final Throwable thr){
			throw JinException.create(thr);
		}
	}

	public static <T> T createObject(final Class<T> targetClass, final Object[] argValues) throws JinException{
		if((targetClass == null) || (targetClass == void.class)){
			return null;
		}
		try{
			if((argValues == null) || (argValues.length == 0)){
				// Uses the no-argument constructor without calling setAccessible, unlike the
				// branch below.
				return targetClass.newInstance();
			}
			final Constructor<T> con = findConstructor(targetClass, getTypes(argValues));
			if(con == null){
				throw JinException.create("Consructor not found target Class:%s", targetClass);
			}
			final Object[] defArgs = new Object[argValues.length];
			final Class<?>[] defTypes = con.getParameterTypes();
			for(int i = 0; i < defArgs.length; i++){
				// Converts each argument to the chosen constructor's declared type; a distance
				// above zero means some argument only casts, for example a String "5" that must
				// become 5 for an int parameter.
				defArgs[i] = cast(argValues[i], defTypes[i]);
			}
			con.setAccessible(true);
			return con.newInstance(defArgs);
		}catch(final Throwable thr){
			throw JinException.create(thr);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Constructor<T> findConstructor(final Class<T> targetClass, final Class<?>[] args){
		// Only constructors with matching arity and a non-negative distance are ranked. The lowest
		// distance wins, and among ties the one met first in getDeclaredConstructors order, which
		// the JDK leaves unspecified. args must not be null.
		final Set<OrderItem<Constructor<T>>> candidates = new TreeSet<OrderItem<Constructor<T>>>(OrderItem.ASC);
		for(final Constructor<?> con : targetClass.getDeclaredConstructors()){
			if((con.getParameterTypes().length != args.length)){
				continue;
			}
			final int weight = getCastDistance(args, con.getParameterTypes());
			if(weight >= 0){
				candidates.add(new OrderItem<Constructor<T>>((Constructor<T>) con, weight));
			}
		}
		if(candidates.isEmpty()){
			return null;
		}
		return candidates.iterator().next().value;
	}

	public static Method findMethod(final Class<?> targetClass, final String methodName, final Class<?>[] args){
		// Same ranking as findConstructor, but only over methods declared on targetClass itself,
		// so inherited methods are never found.
		final Set<OrderItem<Method>> candidates = new TreeSet<OrderItem<Method>>(OrderItem.ASC);
		for(final Method method : targetClass.getDeclaredMethods()){
			if(!method.getName().equals(methodName) || (method.getParameterTypes().length != args.length)){
				continue;
			}
			final int weight = getCastDistance(args, method.getParameterTypes());
			if(weight >= 0){
				candidates.add(new OrderItem<Method>(method, weight));
			}
		}
		if(candidates.isEmpty()){
			return null;
		}
		return candidates.iterator().next().value;
	}

	/**
	 * Sums a per-position cost: 0 for an exact match, a boxing pair, or a null argument
	 * (void.class) against a reference parameter; 1 when canCast allows it; otherwise the whole
	 * list returns -1. Example: arguments (Integer, String) against (int, Object) cost 0 + 1 = 1.
	 */
	static int getCastDistance(final Class<?>[] argTypes, final Class<?>[] parameterTypes){
		if((argTypes == null) || (parameterTypes == null)){
			return -1;
		}else if(argTypes.length != parameterTypes.length){
			return -1;
		}
		int distance = 0;
		for(int i = 0; i < argTypes.length; i++){
			if(argTypes[i] == parameterTypes[i]){
				continue;
			}else if(PRIMITIVE_MAP.get(argTypes[i]) == parameterTypes[i]){
				continue;
			}else if(PRIMITIVE_MAP.get(parameterTypes[i]) == argTypes[i]){
				continue;
			}else if((argTypes[i] == void.class) && !parameterTypes[i].isPrimitive()){
				// a null argument matches any reference parameter
				continue;
			}
			// A null argument against a primitive parameter ends here with -1, since canCast
			// rejects void.class as a source.
			if(canCast(argTypes[i], parameterTypes[i])){
				distance++;
			}else{
				return -1;
			}
		}
		return distance;
	}

	/**
	 * Lists the class and its superclasses with the top-most first, leaving out Object and
	 * interfaces. ArrayList gives [AbstractCollection, AbstractList, ArrayList]. An interface
	 * gives an empty list, and Object itself gives [Object].
	 */
	public static List<Class<?>> getClassChain(final Class<?> clazz){
		final List<Class<?>> result = new ArrayList<Class<?>>();
		Class<?> subject = clazz;
		while(true){
			if(!subject.isInterface()){
				result.add(subject);
				subject = subject.getSuperclass();
				if((subject == null) || (subject == Object.class)){
					break;
				}
			}else{
				break;
			}
		}
		Collections.reverse(result);
		return result;
	}

	/**
	 * Collects the class itself, every interface it implements or inherits, and every superclass,
	 * excluding Object.
	 */
	public static Set<Class<?>> getSuperClasses(final Class<?> clazz){
		final Set<Class<?>> result = new HashSet<Class<?>>();
		getSuperClasses(result, clazz);
		return result;
	}

	private static void getSuperClasses(final Set<Class<?>> result, final Class<?> clazz){
		if((clazz == null) || (clazz == Object.class)){
			return;
		}else if(result.contains(clazz)){
			return;
		}
		result.add(clazz);
		for(final Class<?> intClass : clazz.getInterfaces()){
			getSuperClasses(result, intClass);
		}
		getSuperClasses(result, clazz.getSuperclass());
	}

	public static Class<?>[] getTypes(final Object[] args){
		final Class<?>[] result = new Class[args.length];
		for(int i = 0; i < args.length; i++){
			// void.class stands for null; getCastDistance matches it against any non-primitive
			// parameter.
			result[i] = args[i] == null ? void.class : args[i].getClass();
		}
		return result;
	}

	static boolean instanceOf(final Class<?> from, final Class<?> to){
		return to.isAssignableFrom(from);
	}
	/**
	 * Checks only the name and a single parameter, among methods declared on clazz itself.
	 */
	public static boolean setterContains(final Class<?> clazz, final String methodName){
		for(final Method method : clazz.getDeclaredMethods()){
			if(method.getName().equals(methodName) && (method.getParameterTypes().length == 1)){
				return true;
			}
		}
		return false;
	}

}
