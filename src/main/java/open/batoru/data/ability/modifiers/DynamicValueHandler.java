/*
 * Function type that turns an original value into a replacement.
 */
package open.batoru.data.ability.modifiers;

@FunctionalInterface
public interface DynamicValueHandler<T>{
	
	public T getValue(T originalValue);
	
}
