/*
 * Checks DeclaredTestCollector.collectTests against small sources in each language, parsing them
 * through SourceTree as the indexer does. Some cases compare whole DeclaredTest values, with kind,
 * name, owners and lines; others compare only the kind and owner path through names(). The cases
 * pin which declarations count as tests or suites and which look-alikes are left out.
 */
package app.testindex

import com.altatix.sourceparser.Language
import com.altatix.testindexer.DeclaredTest
import com.altatix.testindexer.TestKind.SUITE
import com.altatix.testindexer.TestKind.TEST
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DeclaredTestCollectorTest {

    private fun collect(language: Language, text: String): List<DeclaredTest> =
        DeclaredTestCollector.collectTests(language, SourceTree(text.trimIndent(), language))

    /**
     * Renders each result as kind plus owner path, e.g. "TEST CalcTest/adds".
     */
    private fun names(language: Language, text: String): List<String> =
        collect(language, text).map { "${it.kind} " + (it.owners + it.name).joinToString("/") }

    @Test
    fun `finds Kotlin and Java tests`() {
        val kotlin = """
            class CalcTest {
                @Test fun adds() {}
                @org.junit.jupiter.api.Test
                fun `subtracts two`() {}
                @Nested inner class `Nested Group` {
                    @ParameterizedTest(name = "x")
                    fun param(x: Int) {}
                }
                fun helper() {}
            }
        """
        assertEquals(
            listOf(
                DeclaredTest(SUITE, "CalcTest", listOf(), 1, 10),
                DeclaredTest(TEST, "adds", listOf("CalcTest"), 2, 2),
                DeclaredTest(TEST, "subtracts two", listOf("CalcTest"), 3, 4),
                DeclaredTest(SUITE, "Nested Group", listOf("CalcTest"), 5, 8),
                DeclaredTest(TEST, "param", listOf("CalcTest", "Nested Group"), 6, 7),
            ),
            collect(Language.KOTLIN, kotlin),
        )
        // Expects @RepeatedTest to count as a test and the unannotated helper to be dropped.
        val java = """
            class CalcTest {
                @Test
                void adds() {}
                @RepeatedTest(3) void again() {}
                void helper() {}
            }
        """
        assertEquals(
            listOf("SUITE CalcTest", "TEST CalcTest/adds", "TEST CalcTest/again"),
            names(Language.JAVA, java),
        )
    }

    @Test
    fun `finds Python tests`() {
        val python = """
            class TestCalc:
                @pytest.mark.slow
                def test_add(self):
                    assert 1 + 1 == 2

            def test_x():
                pass

            def helper():
                pass
        """
        assertEquals(
            listOf(
                DeclaredTest(SUITE, "TestCalc", listOf(), 1, 4),
                DeclaredTest(TEST, "test_add", listOf("TestCalc"), 2, 4),
                DeclaredTest(TEST, "test_x", listOf(), 6, 7),
            ),
            collect(Language.PYTHON, python),
        )
    }

    @Test
    fun `finds Go tests, subtests and table cases`() {
        // Expects a Test function with subtests to become a SUITE, while TestAdd, which has none,
        // stays a TEST. Table cases are named by their first string or their name key and take the
        // line of their literal, and a map range yields its key "k". Benchmark, Fuzz and Example
        // functions count as tests; TestBad, which takes *testing.B, and Testing are dropped.
        val go = """
            package calc

            func TestAdd(t *testing.T) {
            	t.Log("x")
            }

            func TestSub(t *testing.T) {
            	t.Run("positive", func(t *testing.T) {})
            	tests := []struct {
            		name string
            		in   int
            	}{
            		{"one", 1},
            		{name: "two", in: 2},
            	}
            	for _, tt := range tests {
            		t.Run(tt.name, func(t *testing.T) {})
            	}
            }

            func TestMap(t *testing.T) {
            	for name := range map[string]int{"k": 1} {
            		t.Run(name, func(t *testing.T) {})
            	}
            }

            func BenchmarkX(b *testing.B) {}
            func FuzzX(f *testing.F)       {}
            func ExampleX()                {}
            func TestBad(t *testing.B)     {}
            func Testing(t *testing.T)     {}
        """
        assertEquals(
            listOf(
                DeclaredTest(TEST, "TestAdd", listOf(), 3, 5),
                DeclaredTest(SUITE, "TestSub", listOf(), 7, 19),
                DeclaredTest(TEST, "positive", listOf("TestSub"), 8, 8),
                DeclaredTest(TEST, "one", listOf("TestSub"), 13, 13),
                DeclaredTest(TEST, "two", listOf("TestSub"), 14, 14),
                DeclaredTest(SUITE, "TestMap", listOf(), 21, 25),
                DeclaredTest(TEST, "k", listOf("TestMap"), 22, 22),
                DeclaredTest(TEST, "BenchmarkX", listOf(), 27, 27),
                DeclaredTest(TEST, "FuzzX", listOf(), 28, 28),
                DeclaredTest(TEST, "ExampleX", listOf(), 29, 29),
            ),
            collect(Language.GO, go),
        )
    }

    @Test
    fun `finds Rust tests`() {
        // Expects a trailing line comment and a stacked #[should_panic] not to stop #[test], a
        // test to start at its first attribute, the path-qualified rstest attribute to count, and
        // the module to become the suite.
        val rust = """
            mod tests {
                #[test] // note
                #[should_panic]
                fn works() {}
                #[rstest::rstest]
                fn scoped() {}
                fn helper() {}
            }
        """
        assertEquals(
            listOf(
                DeclaredTest(SUITE, "tests", listOf(), 1, 8),
                DeclaredTest(TEST, "works", listOf("tests"), 2, 4),
                DeclaredTest(TEST, "scoped", listOf("tests"), 5, 6),
            ),
            collect(Language.RUST, rust),
        )
    }

    @Test
    fun `finds JavaScript, TypeScript and TSX tests`() {
        val javascript = """
            describe("math", () => {
              it.only("adds", () => {});
              test(`sub`, () => {
              });
              test(`t ${'$'}{x}`, () => {});
              it("\x41b", () => {});
            });
        """
        assertEquals(
            listOf(
                DeclaredTest(SUITE, "math", listOf(), 1, 7),
                DeclaredTest(TEST, "adds", listOf("math"), 2, 2),
                DeclaredTest(TEST, "sub", listOf("math"), 3, 4),
                DeclaredTest(TEST, "Ab", listOf("math"), 6, 6),
            ),
            collect(Language.JAVASCRIPT, javascript),
        )
        // Expects test.describe as a suite and test.skip as a test, with type annotations in the
        // callback not getting in the way.
        val typescript = """
            test.describe("pw", () => {
              test.skip("typed", async ({ page }: { page: Page }) => {
                const x: number = 1;
              });
            });
        """
        assertEquals(listOf("SUITE pw", "TEST pw/typed"), names(Language.TYPESCRIPT, typescript))
        // Expects JSX in a test body not to disturb parsing with the TSX grammar.
        val tsx = """
            describe("view", () => {
              it("renders", () => {
                render(<Button label="x" />);
              });
            });
        """
        assertEquals(listOf("SUITE view", "TEST view/renders"), names(Language.TSX, tsx))
    }

    @Test
    fun `finds C and C++ tests`() {
        // Expects the first macro argument to act as owner: MathTest for TEST and Fixture for
        // TEST_CASE_METHOD. A single-argument macro has no owner, and the plain helper function is
        // dropped.
        val cpp = """
            TEST(MathTest, Adds) {
              EXPECT_EQ(2, 1 + 1);
            }
            TEST_CASE("adds one") {
              REQUIRE(1 + 1 == 2);
            }
            TEST_CASE_METHOD(Fixture, "with fixture") {}
            BOOST_AUTO_TEST_CASE(boost_case) {}
            void helper() {}
        """
        val found = collect(Language.CPP, cpp)
        assertEquals(DeclaredTest(TEST, "Adds", listOf("MathTest"), 1, 3), found.first())
        assertEquals(DeclaredTest(TEST, "adds one", listOf(), 4, 6), found[1])
        assertEquals(
            listOf("TEST MathTest/Adds", "TEST adds one", "TEST Fixture/with fixture", "TEST boost_case"),
            found.map { "${it.kind} " + (it.owners + it.name).joinToString("/") },
        )
        // The same TEST_CASE form is expected under the C grammar, with helper(void) left out.
        assertEquals(listOf("TEST c case"), names(Language.C, "TEST_CASE(\"c case\") {}\nvoid helper(void) {}"))
    }

    @Test
    fun `records a suite only when it holds tests, ahead of a test on its own line`() {
        // Empty and Inner hold no tests, so neither becomes a suite. A opens on the same line as
        // its test and is still listed before it.
        val kotlin = """
            class Empty {
                class Inner {
                    fun helper() {}
                }
            }
            class A { @Test fun a() {}
            }
        """
        assertEquals(listOf("SUITE A", "TEST A/a"), names(Language.KOTLIN, kotlin))
    }

    @Test
    fun `takes Go table cases only through the field or key that Run is given`() {
        // TestPositional's struct has name as its third field, so the case name comes from the
        // third positional value. TestNoRun never calls Run, so it stays a plain test.
        // TestSelectorKey ranges a map but passes tc.name rather than the key, so no case is taken
        // from it.
        val go = """
            package calc

            func TestPositional(t *testing.T) {
            	for _, tt := range []struct {
            		in, out int
            		name    string
            	}{{1, 2, "third"}} {
            		t.Run(tt.name, func(t *testing.T) {})
            	}
            }

            func TestNoRun(t *testing.T) {
            	for _, tc := range []struct{ name string }{{"x"}} {
            		check(tc.name)
            	}
            }

            func TestSelectorKey(t *testing.T) {
            	for _, tc := range map[string]int{"y": 1} {
            		t.Run(tc.name, func(t *testing.T) {})
            	}
            }
        """
        assertEquals(
            listOf("SUITE TestPositional", "TEST TestPositional/third", "TEST TestNoRun", "TEST TestSelectorKey"),
            names(Language.GO, go),
        )
    }

    @Test
    fun `reads JS modifiers and describe only where they belong`() {
        // Expects modifier chains on describe and it to be accepted, while it.each, expect.only
        // and an empty name yield no test.
        val javascript = """
            test.describe.only("pw", () => {
              it.skip.only("kept", () => {});
              it.each([1])("each %i", () => {});
              expect.only("other", () => {});
              it("", () => {});
            });
        """
        assertEquals(listOf("SUITE pw", "TEST pw/kept"), names(Language.JAVASCRIPT, javascript))
    }
}
