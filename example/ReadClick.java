import ru.pellatec.mapper.DefaultClickMapper;

/**
 * Пример: id объекта под кликом.
 * Аргументы: url левого тайла, url правого тайла, x, y
 */
public class ReadClick {

  public static void main(String[] args) throws Exception {
    long id = DefaultClickMapper.read(args[0], args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
    System.out.println(id);
    // потоки http-клиента не демоны
    System.exit(0);
  }
}
