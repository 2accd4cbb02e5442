package unnamed;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Hands each model to the converter of its format: classes mapped with Simple XML annotations (on
 * the class or on a field; ScheduleXml has no @Root) go to the XML converter, and everything
 * else, the JSON models and String[] included, to the JSON converter.
 */
public class CompositeConverter implements Converter {

  private final Converter xmlConverter;
  private final Converter jsonConverter;

  public CompositeConverter(Converter xmlConverter, Converter jsonConverter) {
    this.xmlConverter = xmlConverter;
    this.jsonConverter = jsonConverter;
  }

  @Override
  public Object fromBody(TypedInput body, Type type) throws ConversionException {
    return converterFor(type).fromBody(body, type);
  }

  @Override
  public TypedOutput toBody(Object object) {
    return converterFor(object.getClass()).toBody(object);
  }

  private Converter converterFor(Type type) {
    if (type instanceof Class && isXmlModel((Class<?>) type)) {
      return xmlConverter;
    }
    return jsonConverter;
  }

  private static boolean isXmlModel(Class<?> cls) {
    if (hasXmlAnnotation(cls.getAnnotations())) {
      return true;
    }
    for (Field field : cls.getDeclaredFields()) {
      if (hasXmlAnnotation(field.getAnnotations())) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasXmlAnnotation(Annotation[] annotations) {
    for (Annotation annotation : annotations) {
      if (annotation.annotationType().getName().startsWith("org.simpleframework.xml.")) {
        return true;
      }
    }
    return false;
  }
}
