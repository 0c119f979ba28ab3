/*
 * SUBSTITUTO do kernel32.dll do Windows (e da porta serial), para a leitora de código de barras
 * rodar no Linux. Tem só as dez funções que pwx.perifericos.jna.Kernel32 registra, sobre chamadas POSIX:
 * a "porta" é um caminho (arquivo, FIFO ou pty) aberto sem bloquear; as funções de configuração
 * da porta apenas respondem sucesso. O handle é o descritor + 1 (nunca NULL); se não abre, CreateFileA devolve
 * INVALID_HANDLE_VALUE (-1). Como no Windows, o último erro só muda quando uma chamada falha.
 * Compilado pelo build (gcc) em target/libkernel32.dll.so; o JNA o acha por -Djna.library.path.
 */
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <unistd.h>

static int ultimoErro = 0;

static int descritor(void *handle)
{
	return (int) (intptr_t) handle - 1;
}

void *CreateFileA(const char *nome, int acesso, int compartilhamento, void *seguranca, int disposicao, int atributos, void *modelo)
{
	int fd = open(nome, O_RDWR | O_NONBLOCK | O_NOCTTY);
	if (fd < 0) {
		ultimoErro = errno;
		return (void *) -1;
	}
	return (void *) (intptr_t) (fd + 1);
}

int ReadFile(void *handle, void *buffer, int quantidade, int *lidos, void *overlapped)
{
	ssize_t n = read(descritor(handle), buffer, quantidade);
	*lidos = n > 0 ? (int) n : 0;
	if (n < 0 && errno != EAGAIN) {
		ultimoErro = errno;
		return 0;
	}
	return 1;
}

int SetupComm(void *handle, int filaEntrada, int filaSaida) { return 1; }
int GetCommState(void *handle, void *dcb) { return 1; }
int SetCommState(void *handle, void *dcb) { return 1; }
int GetCommTimeouts(void *handle, void *timeouts) { return 1; }
int SetCommTimeouts(void *handle, void *timeouts) { return 1; }
int SetCommMask(void *handle, int mascara) { return 1; }

int GetLastError(void)
{
	return ultimoErro;
}

int CloseHandle(void *handle)
{
	if (close(descritor(handle)) != 0) {
		ultimoErro = errno;
		return 0;
	}
	return 1;
}
