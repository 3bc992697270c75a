package com.belsanex.io.annotation;

import com.belsanex.io.ITaggedSerializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 为Serializable对象指定其类型序号
 * 
 */
@Target( { ElementType.TYPE, ElementType.FIELD,ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeTag {
	/**
	 * 类型的Tag号，在协议通信数据传递时标识类型
	 * 为0时，表示未指定或者取字段或方法的tag值
	 * 同时也作为自定义tag的序列化标识，tag = 0时，由于tag无效，因此使用自定义的序列化方式 
	 * @return
	 */
	int tag() default 0;
	
	/**
	 * 指定自定义Tag类型的序列化方法
	 * @return
	 */
	Class<? extends ITaggedSerializer> serializer() 
	  default ITaggedSerializer.class;
}
